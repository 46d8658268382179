/*
 * Declares a layer over an InputConnection, where a started connection is set and cleared. Text,
 * key events, composing state and suggestions are passed through this layer.
 */
package com.norletor.keyboard.interfaces;

import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.InputConnection;

import com.norletor.keyboard.views.ExtractEditText;

import java.util.List;

public interface IInputConnectionManager {
    void setStartedInputConnection(InputConnection startedInputConnection);
    void clearStartedInputConnection();
    InputConnection getCurrentInputConnection();
    void sendKeyEvent(KeyEvent event);
    void commitText(CharSequence text, int newCursorPosition);
    void finishComposingText();
    int getCursorCapsMode(int inputType);
    void setSuggestions(List<String> suggestions);
    boolean isConnected();
    /**
     * Takes the length of the composing text and the text to commit.
     */
    void doBatchEdit(int composingLength, CharSequence committedText);
    /**
     * Returns an ExtractedText for the given ExtractEditText and EditorInfo. The two flags mark
     * first setup and a restarted input.
     */
    ExtractedText processExtractedText(ExtractEditText extractEditText, EditorInfo editorInfo, boolean initialize, boolean restarting);
    void setComposingText(CharSequence text, int newCursorPosition);
}

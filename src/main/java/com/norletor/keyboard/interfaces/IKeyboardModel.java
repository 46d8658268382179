/*
 * Declares the keyboard's input model. It takes key events, keyboard actions, swipes and selection
 * updates, and it commits typed text or a chosen suggestion. It also handles showing, hiding and
 * closing the soft input. It keeps the input method token and whether input has started, and has a
 * presenter registered with it.
 */
package com.norletor.keyboard.interfaces;

import android.os.IBinder;
import android.os.ResultReceiver;
import android.view.KeyEvent;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.InputConnection;

import com.norletor.keyboard.states.KeyboardType;

public interface IKeyboardModel {

    void handleClose();

    boolean isFullscreenMode();

    boolean onKeyDown(int keyCode, KeyEvent event);

    boolean onKeyMultiple(int keyCode, int count, KeyEvent event);

    boolean onKeyUp(int keyCode, KeyEvent activeKeyEvent);

    /**
     * Carries the old and new selection bounds plus the candidate range. These are the same values
     * IKeyboardPresenter.handleUpdateSelection takes before its composing length.
     */
    void onUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd);

    IBinder getToken();

    void setToken(IBinder inputMethodToken);

    void onText(CharSequence charSequence);

    void onExtractedTextClicked();

    void onSwipeDown();

    void onSwipeLeft();

    void onKey(int primaryCode, int[] keyCodes);

    void commitTyped();

    void commitSuggestion(String suggestion);

    void showSoftInput(int flags, ResultReceiver resultReceiver);

    void hideSoftInput(int flags, ResultReceiver resultReceiver);

    void onToggleSoftInput(int showFlags, int hideFlags);

    boolean onKeyLongPress(int keyCode, KeyEvent event);

    void setCurCompletions(CompletionInfo[] completions);

    void setExtractedText(ExtractedText extractedText);

    void normalizeEditorInfo(EditorInfo editorInfo);

    boolean isInputViewShown();

    /**
     * Takes the input connection and editor info for a new input. The restarting flag marks a
     * restarted input.
     */
    void doStartInput(InputConnection ic, EditorInfo editorInfo, boolean restarting);

    void setInputStarted(boolean inputStarted);

    void requestHideSelf(int flags);

    void doFinishInput();

    void registerPresenter(IKeyboardPresenter keyboardPresenter);

    KeyboardType getCurrentKeyboardType();
}

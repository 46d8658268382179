package com.norletor.keyboard.interfaces;

import android.inputmethodservice.Keyboard;
import android.view.View;

/**
 * Container of a keyboard view and a candidate view, with its own size and position.
 */
public interface IKeyboardContainerView {
    int getContainerHeight();
    int getContainerWidth();
    void setCandidateView(ICandidateView candidateView);
    /**
     * Adds to the container, the reference to the keyboard view
     */
    void setKeyboardView(View keyboardView);
    Keyboard.Key processFunctionKey(int key);
    IKeyboardView getKeyboardView();
    Keyboard getKeyboard();
    /**
     * Takes the same layout X and Y pair that getKeyboardContainerView receives when the container
     * is built.
     */
    void updatePosition(int layoutXParam, int layoutYParam);
    int getXPosition();
    int getYPosition();
}

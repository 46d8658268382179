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
    Keyboard.Key processFunctionKey(int keyCode);
    IKeyboardView getKeyboardView();
    Keyboard getKeyboard();
    /**
     * Takes the window's top-left x and y, where the container is shown.
     */
    void updatePosition(int positionX, int positionY);
    int getXPosition();
    int getYPosition();
}

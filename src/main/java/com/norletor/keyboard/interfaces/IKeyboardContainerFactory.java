package com.norletor.keyboard.interfaces;

import android.inputmethodservice.KeyboardView;

import com.norletor.keyboard.states.KeyboardType;

/**
 * Builds candidate and keyboard container views; clearKeyboards drops the cached ones, so later
 * requests get new objects.
 */
public interface IKeyboardContainerFactory {

    /**
     *  Gets the candidate view to display the candidate word suggestions
     */
    ICandidateView getCandidateView();

    /**
     * Gets the keyboard container view (qwerty keyboard, number keyboard, symbol keyboard etc)
     */
    IKeyboardContainerView getKeyboardContainerView(KeyboardType type, KeyboardView.OnKeyboardActionListener listener, int width, int height);

    /**
     * Clears cached keyboard factory objects
     */
    void clearKeyboards();
}

package com.norletor.keyboard.models;

//  Possible states of the input method service
public enum ImeState {
    // IME is turned off
    STATE_BYPASS,

    // IME is idle, not processing any actions
    STATE_IDLE,

    // IME is input mode where characters are injected
    STATE_INPUT,

    // IME is input mode where characters are injected as composition words
    STATE_COMPOSING,

    // IME is processing predictions
    STATE_PREDICT,

    // IME is application completion mode
    STATE_APP_COMPLETION,
}

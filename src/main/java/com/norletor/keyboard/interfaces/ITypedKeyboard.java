/*
 * Declares a keyboard that gets and sets its KeyboardType.
 */
package com.norletor.keyboard.interfaces;

import com.norletor.keyboard.states.KeyboardType;

public interface ITypedKeyboard {
    KeyboardType getKeyboardType();
    void setKeyboardType(KeyboardType keyboardType);
}

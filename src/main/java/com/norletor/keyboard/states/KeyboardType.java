/*
 * Lists the keyboard layouts, including the password, numeric and shifted variants, that a
 * keyboard can report as its type.
 */
package com.norletor.keyboard.states;

public enum KeyboardType {
    QWERTY, SYMBOLS, SYMBOLS_SHIFTED, QWERTY_PASSWORD, SYMBOLS_PASSWORD, SYMBOLS_SHIFTED_PASSWORD, NUMERIC, HANGUL_SHIFTED
}

package com.norletor.keyboard.japanese;

/**
 * A candidate word of the conversion engine.
 */
public class WnnWord {
    public String candidate;

    public WnnWord(String candidate) {
        this.candidate = candidate;
    }
}

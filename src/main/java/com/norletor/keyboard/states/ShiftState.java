/*
 * Holds one shift mode for the whole app in a static index rather than per constant. The static
 * getters read the flags of the constant that index points to, next() advances it, and
 * releaseCaps() puts it back to NORMAL.
 */
package com.norletor.keyboard.states;

public enum ShiftState {
    NORMAL(false, false), SHIFT(false, true), CAPS(true, true);

    private static int current = 0;
    private boolean hold;
    private boolean shifted;


    ShiftState(boolean hold, boolean shifted) {
        this.hold = hold;
        this.shifted = shifted;
        releaseCaps();
    }

    public static boolean isShifted() {
        return values()[current].shifted;
    }

    public static boolean isHold() {
        return values()[current].hold;
    }

    public static ShiftState getCurrent() {
        return values()[current];
    }

    public static ShiftState next() {
        // Steps through the constants in declaration order and wraps after the last one, so NORMAL
        // goes to SHIFT, SHIFT to CAPS, and CAPS back to NORMAL.
        current = current >= values().length - 1 ? 0 : current + 1;
        return getCurrent();
    }

    public static void releaseCaps() {
        current = 0;
    }
}

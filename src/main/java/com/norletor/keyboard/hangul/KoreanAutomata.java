package com.norletor.keyboard.hangul;

/**
 * Composes Hangul syllables from the Latin letters of the two-set (dubeolsik) Korean keyboard.
 * The syllable in progress is held as its initial consonant, vowel and final consonant; the
 * flags returned tell the caller which strings changed.
 */
public class KoreanAutomata {
    /** The composition string changed. */
    public static final int UPDATE_COMPOSITION = 1;
    /** A syllable was completed. */
    public static final int UPDATE_COMPLETE = 2;
    /** The input itself is the result. */
    public static final int USE_INPUT_AS_RESULT = 4;
    /** A new composition started after the previous one had ended. */
    public static final int NEW_COMPOSITION = 8;

    private static final String LETTERS = "qwertyuiopasdfghjklzxcvbnm";
    private static final String JAMO = "ㅂㅈㄷㄱㅅㅛㅕㅑㅐㅔㅁㄴㅇㄹㅎㅗㅓㅏㅣㅋㅌㅊㅍㅠㅜㅡ";
    private static final String SHIFTED_LETTERS = "QWERTOP";
    private static final String SHIFTED_JAMO = "ㅃㅉㄸㄲㅆㅒㅖ";
    private static final String INITIALS = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";
    private static final String FINALS = " ㄱㄲㄳㄴㄵㄶㄷㄹㄺㄻㄼㄽㄾㄿㅀㅁㅂㅄㅅㅆㅇㅈㅊㅋㅌㅍㅎ";
    private static final char FIRST_VOWEL = 'ㅏ';
    /** Each entry is two jamo and the compound they make. */
    private static final String[] COMPOUNDS = {
            "ㅗㅏㅘ", "ㅗㅐㅙ", "ㅗㅣㅚ", "ㅜㅓㅝ", "ㅜㅔㅞ", "ㅜㅣㅟ", "ㅡㅣㅢ",
            "ㄱㅅㄳ", "ㄴㅈㄵ", "ㄴㅎㄶ", "ㄹㄱㄺ", "ㄹㅁㄻ", "ㄹㅂㄼ", "ㄹㅅㄽ", "ㄹㅌㄾ", "ㄹㅍㄿ",
            "ㄹㅎㅀ", "ㅂㅅㅄ"};

    private boolean mKoreanMode;
    private char mInitial;
    private char mVowel;
    private char mFinal;
    private String mCompleteString = "";

    public int doAutomata(char code, int keyState) {
        char jamo = toJamo(code, keyState);
        if (!mKoreanMode || jamo == 0) {
            return (completeSyllable() ? UPDATE_COMPLETE : 0) | USE_INPUT_AS_RESULT;
        }
        boolean vowel = isVowel(jamo);
        if (getState() == 0) {
            if (vowel) {
                mVowel = jamo;
            } else {
                mInitial = jamo;
            }
            return UPDATE_COMPOSITION | NEW_COMPOSITION;
        }
        if (vowel) {
            if (mFinal != 0) {
                // The final consonant, or the second half of a double final, moves on to start
                // the next syllable.
                char moved = second(mFinal);
                mFinal = withoutLast(mFinal);
                completeSyllable();
                mInitial = moved;
            } else if (mVowel == 0) {
                mVowel = jamo;
                return UPDATE_COMPOSITION;
            } else if (combine(mVowel, jamo) != 0) {
                mVowel = combine(mVowel, jamo);
                return UPDATE_COMPOSITION;
            } else {
                completeSyllable();
            }
            mVowel = jamo;
        } else {
            if (mInitial != 0 && mVowel != 0 && mFinal == 0 && FINALS.indexOf(jamo) > 0) {
                mFinal = jamo;
                return UPDATE_COMPOSITION;
            }
            if (mFinal != 0 && combine(mFinal, jamo) != 0) {
                mFinal = combine(mFinal, jamo);
                return UPDATE_COMPOSITION;
            }
            completeSyllable();
            mInitial = jamo;
        }
        return UPDATE_COMPLETE | UPDATE_COMPOSITION;
    }

    /**
     * Takes the last jamo off the syllable in progress; 0 when there is none.
     */
    public int doBackSpace() {
        if (mFinal != 0) {
            mFinal = withoutLast(mFinal);
        } else if (mVowel != 0) {
            mVowel = withoutLast(mVowel);
        } else if (mInitial != 0) {
            mInitial = 0;
        } else {
            return 0;
        }
        return UPDATE_COMPOSITION;
    }

    public String getCompositionString() {
        if (mInitial != 0 && mVowel != 0) {
            int syllable = 0xAC00 + (INITIALS.indexOf(mInitial) * 21 + (mVowel - FIRST_VOWEL)) * 28
                    + (mFinal == 0 ? 0 : FINALS.indexOf(mFinal));
            return String.valueOf((char) syllable);
        }
        if (mInitial != 0) {
            return String.valueOf(mInitial);
        }
        return mVowel != 0 ? String.valueOf(mVowel) : "";
    }

    public String getCompleteString() {
        return mCompleteString;
    }

    /**
     * 0: nothing composed; 1: an initial consonant; 2: a vowel, with or without an initial;
     * 3: a final consonant as well.
     */
    public int getState() {
        if (mFinal != 0) {
            return 3;
        }
        return mVowel != 0 ? 2 : (mInitial != 0 ? 1 : 0);
    }

    public boolean isKoreanMode() {
        return mKoreanMode;
    }

    public void toggleMode() {
        mKoreanMode = !mKoreanMode;
    }

    public void finishAutomataWithoutInput() {
        mInitial = 0;
        mVowel = 0;
        mFinal = 0;
        mCompleteString = "";
    }

    /**
     * Makes the syllable in progress the complete string and starts an empty one; false when
     * nothing was in progress.
     */
    private boolean completeSyllable() {
        String composition = getCompositionString();
        finishAutomataWithoutInput();
        mCompleteString = composition;
        return !composition.isEmpty();
    }

    private static char toJamo(char code, int keyState) {
        int shifted = SHIFTED_LETTERS.indexOf(code);
        if (keyState == 3 && shifted >= 0) {
            return SHIFTED_JAMO.charAt(shifted);
        }
        int plain = LETTERS.indexOf(Character.toLowerCase(code));
        return plain >= 0 ? JAMO.charAt(plain) : 0;
    }

    private static boolean isVowel(char jamo) {
        return jamo >= FIRST_VOWEL;
    }

    private static char combine(char a, char b) {
        for (String compound : COMPOUNDS) {
            if (compound.charAt(0) == a && compound.charAt(1) == b) {
                return compound.charAt(2);
            }
        }
        return 0;
    }

    /** The first half of a compound jamo, or 0 for a single one. */
    private static char withoutLast(char jamo) {
        for (String compound : COMPOUNDS) {
            if (compound.charAt(2) == jamo) {
                return compound.charAt(0);
            }
        }
        return 0;
    }

    /** The second half of a compound jamo, or the jamo itself. */
    private static char second(char jamo) {
        for (String compound : COMPOUNDS) {
            if (compound.charAt(2) == jamo) {
                return compound.charAt(1);
            }
        }
        return jamo;
    }
}

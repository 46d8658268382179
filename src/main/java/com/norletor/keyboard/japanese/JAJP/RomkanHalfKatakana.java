package com.norletor.keyboard.japanese.JAJP;

import java.text.Normalizer;
import java.util.HashMap;
import java.util.Map;

/**
 * Turns the romaji at the end of layer 1 into half-width katakana.
 */
public class RomkanHalfKatakana extends Romkan {
    /** Full-width katakana to their half-width forms, taken from the half-width block itself. */
    private static final Map<Character, Character> HALF = new HashMap<>();

    static {
        for (char half = 'ｦ'; half <= 'ﾝ'; half++) {
            HALF.put(Normalizer.normalize(String.valueOf(half), Normalizer.Form.NFKC).charAt(0), half);
        }
    }

    @Override
    protected String toKana(String hiragana) {
        return toHalfKatakana(hiragana);
    }

    /**
     * The half-width katakana of each hiragana or katakana, voiced ones followed by their mark;
     * characters without a half-width form stay as they are.
     */
    public static String toHalfKatakana(String text) {
        StringBuilder half = new StringBuilder(text.length());
        for (char c : RomkanFullKatakana.toKatakana(text).toCharArray()) {
            String decomposed = Normalizer.normalize(String.valueOf(c), Normalizer.Form.NFD);
            Character base = HALF.get(decomposed.charAt(0));
            if (base == null) {
                half.append(c);
                continue;
            }
            half.append(base);
            if (decomposed.length() > 1) {
                half.append(decomposed.charAt(1) == '\u3099' ? 'ﾞ' : 'ﾟ');
            }
        }
        return half.toString();
    }
}

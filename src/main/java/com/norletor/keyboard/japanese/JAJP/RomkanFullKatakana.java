package com.norletor.keyboard.japanese.JAJP;

/**
 * Turns the romaji at the end of layer 1 into full-width katakana.
 */
public class RomkanFullKatakana extends Romkan {

    @Override
    protected String toKana(String hiragana) {
        return toKatakana(hiragana);
    }

    /**
     * The full-width katakana of each hiragana; other characters stay as they are.
     */
    public static String toKatakana(String text) {
        StringBuilder katakana = new StringBuilder(text.length());
        for (char c : text.toCharArray()) {
            katakana.append(c >= 'ぁ' && c <= 'ゖ' ? (char) (c + 0x60) : c);
        }
        return katakana.toString();
    }
}

package com.norletor.keyboard.japanese.JAJP;

import com.norletor.keyboard.japanese.ComposingText;
import com.norletor.keyboard.japanese.StrSegment;

import java.util.HashMap;
import java.util.Map;

/**
 * Turns the romaji at the end of layer 1 of a composing text into hiragana, merging the letters
 * of a kana into one segment. Letters that do not make a kana yet stay as they are.
 */
public class Romkan {
    private static final String VOWELS = "aiueo";
    private static final Map<String, String> TABLE = new HashMap<>();

    static {
        String[][] rows = {{"", "あいうえお"}, {"k", "かきくけこ"}, {"s", "さしすせそ"}, {"t", "たちつてと"},
                {"n", "なにぬねの"}, {"h", "はひふへほ"}, {"m", "まみむめも"}, {"r", "らりるれろ"},
                {"g", "がぎぐげご"}, {"z", "ざじずぜぞ"}, {"d", "だぢづでど"}, {"b", "ばびぶべぼ"},
                {"p", "ぱぴぷぺぽ"}, {"x", "ぁぃぅぇぉ"}, {"l", "ぁぃぅぇぉ"}};
        for (String[] row : rows) {
            for (int i = 0; i < VOWELS.length(); i++) {
                TABLE.put(row[0] + VOWELS.charAt(i), String.valueOf(row[1].charAt(i)));
            }
        }
        String[][] others = {{"ya", "や"}, {"yu", "ゆ"}, {"yo", "よ"}, {"wa", "わ"}, {"wo", "を"},
                {"nn", "ん"}, {"shi", "し"}, {"chi", "ち"}, {"tsu", "つ"}, {"fu", "ふ"}, {"ji", "じ"}};
        for (String[] other : others) {
            TABLE.put(other[0], other[1]);
        }
        // The i-row kana with a small ya, yu or yo: kya, sha, cha, ja and the like.
        String[][] contracted = {{"ky", "き"}, {"sy", "し"}, {"sh", "し"}, {"ty", "ち"}, {"ch", "ち"},
                {"ny", "に"}, {"hy", "ひ"}, {"my", "み"}, {"ry", "り"}, {"gy", "ぎ"}, {"zy", "じ"},
                {"j", "じ"}, {"dy", "ぢ"}, {"by", "び"}, {"py", "ぴ"}};
        for (String[] row : contracted) {
            TABLE.put(row[0] + "a", row[1] + "ゃ");
            TABLE.put(row[0] + "u", row[1] + "ゅ");
            TABLE.put(row[0] + "o", row[1] + "ょ");
        }
    }

    /**
     * Converts the romaji letters at the end of layer 1; true when something was converted.
     */
    public boolean convert(ComposingText text) {
        int size = text.size(1);
        int start = size;
        while (start > 0 && size - start < 3 && isLetter(text.getStrSegment(1, start - 1).string)) {
            start--;
        }
        StringBuilder romaji = new StringBuilder();
        for (int i = start; i < size; i++) {
            romaji.append(Character.toLowerCase(text.getStrSegment(1, i).string.charAt(0)));
        }
        for (int from = start; from < size; from++) {
            String kana = TABLE.get(romaji.substring(from - start));
            if (kana != null) {
                text.replaceStrSegment(1, from, size - from, new StrSegment(toKana(kana)));
                return true;
            }
        }
        if (romaji.length() >= 2) {
            char first = romaji.charAt(romaji.length() - 2);
            char second = romaji.charAt(romaji.length() - 1);
            String kana = null;
            if (first == second && first != 'n' && VOWELS.indexOf(first) < 0) {
                kana = "っ";
            } else if (first == 'n' && VOWELS.indexOf(second) < 0 && second != 'y') {
                kana = "ん";
            }
            if (kana != null) {
                text.replaceStrSegment(1, size - 2, 1, new StrSegment(toKana(kana)));
                return true;
            }
        }
        return false;
    }

    /**
     * The form this converter writes a hiragana string in.
     */
    protected String toKana(String hiragana) {
        return hiragana;
    }

    private static boolean isLetter(String segment) {
        return segment.length() == 1 && segment.charAt(0) < 0x80 && Character.isLetter(segment.charAt(0));
    }
}

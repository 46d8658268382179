/*
 * Stand-in for the kana-to-kanji conversion engine, a dictionary engine with native libraries
 * that no registry serves. It has no dictionary: its candidates are the reading in layer 1 of
 * the composing text, that reading in full-width katakana and in half-width katakana.
 */
package com.norletor.keyboard.japanese.JAJP;

import com.norletor.keyboard.japanese.ComposingText;
import com.norletor.keyboard.japanese.WnnWord;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class OpenWnnEngineJAJP {
    private final List<WnnWord> mCandidates = new ArrayList<>();
    private int mNextCandidate;

    /**
     * Without a dictionary there is nothing to write to the given path.
     */
    public OpenWnnEngineJAJP(String writableDictionaryPath) {
    }

    /**
     * The candidates do not depend on the keyboard.
     */
    public void setKeyboardType(int keyboardType) {
    }

    public void init() {
        mCandidates.clear();
        mNextCandidate = 0;
    }

    /**
     * Computes the candidates for a reading of minLen characters or more, and of maxLen or fewer
     * where maxLen is not negative; returns how many there are.
     */
    public int predict(ComposingText text, int minLen, int maxLen) {
        init();
        String reading = text.toString(1);
        if (reading.isEmpty() || reading.length() < minLen || (maxLen >= 0 && reading.length() > maxLen)) {
            return 0;
        }
        Set<String> words = new LinkedHashSet<>();
        words.add(reading);
        words.add(RomkanFullKatakana.toKatakana(reading));
        words.add(RomkanHalfKatakana.toHalfKatakana(reading));
        for (String word : words) {
            mCandidates.add(new WnnWord(word));
        }
        return mCandidates.size();
    }

    public WnnWord getNextCandidate() {
        return mNextCandidate < mCandidates.size() ? mCandidates.get(mNextCandidate++) : null;
    }
}

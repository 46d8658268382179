/*
 * Each test starts a host on the ja_JP subtype, types romaji through the on-screen keys and checks
 * the composing span, the committed text and the candidate strip.
 */
package com.norletor.keyboard;

import static com.norletor.keyboard.KoreanTest.composing;
import static org.junit.Assert.assertEquals;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

/**
 * Japanese input: romaji typed on the keyboard becomes a kana reading with candidates.
 */
@RunWith(RobolectricTestRunner.class)
public class JapaneseTest {

    @Test
    public void typingShowsTheReadingAndItsCandidates() {
        KeyboardHost host = KeyboardHost.start("ja_JP").type("kana");
        assertEquals("かな", composing(host));
        assertEquals(Arrays.asList("かな", "カナ", "ｶﾅ"), host.suggestions());
    }

    @Test
    public void aCandidateTappedOnTheStripOrASpaceCommits() {
        KeyboardHost host = KeyboardHost.start("ja_JP").type("kana");
        // With three candidates the tap falls at width*3/6, the middle of the second word, so the
        // katakana form is committed and the strip empties.
        host.tapCandidate(1);
        assertEquals("カナ", host.text());
        assertEquals(Collections.emptyList(), host.suggestions());

        // The trailing space commits the reading in its hiragana form, after the katakana
        // committed earlier.
        host.type("kana ");
        assertEquals("カナかな", host.text());
        assertEquals("", composing(host));
    }

    @Test
    public void deleteShortensTheReadingAndClearsItOnTheLastKana() {
        // The delete key {-5} takes only the last kana off the reading, and the candidates follow
        // the shorter reading.
        KeyboardHost host = KeyboardHost.start("ja_JP").type("kana{-5}");
        assertEquals("か", composing(host));
        assertEquals(Arrays.asList("か", "カ", "ｶ"), host.suggestions());
        host.type("{-5}");
        assertEquals("", host.text());
        assertEquals(Collections.emptyList(), host.suggestions());
    }

    @Test
    public void aPasswordEditorGetsNoPrediction() {
        // With either password variation the romaji goes in as typed, so the mode key {-2} has no
        // reading to commit.
        for (int variation : new int[] {InputType.TYPE_TEXT_VARIATION_PASSWORD,
                InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD}) {
            KeyboardHost host = KeyboardHost.start("ja_JP", InputType.TYPE_CLASS_TEXT | variation,
                    EditorInfo.IME_ACTION_DONE, null);
            host.type("kana{-2}");
            assertEquals("kana", host.text());
            assertEquals(Collections.emptyList(), host.suggestions());
        }
    }

    @Test
    public void switchingToSymbolsCommitsTheReading() {
        // The mode key {-2} commits the reading before the layout changes.
        KeyboardHost host = KeyboardHost.start("ja_JP").type("ka{-2}");
        assertEquals("か", host.text());
        assertEquals("", composing(host));
    }

    @Test
    public void romajiRulesMakeDoubleConsonantsNAndContractedKana() {
        // A doubled t gives っ, nn or n before a consonant gives ん, and kyou gives きょう.
        KeyboardHost host = KeyboardHost.start("ja_JP").type("kitte shinbunn kyou ");
        assertEquals("きってしんぶんきょう", host.text());
    }
}

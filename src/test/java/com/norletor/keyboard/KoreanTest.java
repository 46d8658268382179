/*
 * Each test starts a host on the ko_KR subtype and types Latin key codes, which the two-set layout
 * turns into jamo, then reads the composing span or the field's whole text.
 */
package com.norletor.keyboard;

import static org.junit.Assert.assertEquals;

import android.text.Editable;
import android.view.inputmethod.BaseInputConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Korean composition through the keys of the two-set Korean layouts.
 */
@RunWith(RobolectricTestRunner.class)
public class KoreanTest {

    /**
     * Returns the text inside the field's composing span, or an empty string when there is none
     * and the span start is negative.
     */
    static String composing(KeyboardHost host) {
        Editable text = host.editText.getText();
        int start = BaseInputConnection.getComposingSpanStart(text);
        return start < 0 ? "" : text.subSequence(start, BaseInputConnection.getComposingSpanEnd(text)).toString();
    }

    private static String qLabel(KeyboardHost host) {
        return String.valueOf(KeyboardHost.findKey(host.keyboardView().getKeyboard(), host.keyboardView()
                .getKeyboard().getKeys().get(0).codes[0]).label);
    }

    @Test
    public void syllablesComposeAndSpaceCommitsThem() {
        // g, k and s give ㅎ, ㅏ and ㄴ, which build one syllable.
        KeyboardHost host = KeyboardHost.start("ko_KR").type("gks");
        assertEquals("한", composing(host));
        host.type("rmf");
        assertEquals("한글", composing(host));
        host.type(" ");
        assertEquals("한글 ", host.text());
        assertEquals("", composing(host));

        host.type("gks");
        // Hiding and showing between keys keeps 한 in the field, and the next jamo follows it.
        host.ime.hideSoftInput(0, null);
        host.ime.showSoftInput(0, null);
        host.type("r");
        assertEquals("한글 한ㄱ", host.text());
    }

    @Test
    public void finalsMoveOnBeforeAVowelAndCompoundJamoCompose() {
        KeyboardHost host = KeyboardHost.start("ko_KR").type("dks");
        assertEquals("안", composing(host));
        // A vowel after 안 takes the final ㄴ as its own initial, giving 아나.
        host.type("k");
        assertEquals("아나", composing(host));
        // rhk joins ㅗ and ㅏ into ㅘ, djqt builds the compound final ㅄ, and in rkrtk the final of 갃
        // splits before ㅏ so that ㅅ starts 사.
        host.type(" rhk djqt rkrtk");
        assertEquals("아나 과 없 각사", host.text());
    }

    @Test
    public void deleteTakesOffTheLastJamoThenDeletesAsUsual() {
        // Deletes take 한 to 하 to ㅎ to nothing, one jamo each; the next delete removes the
        // committed space.
        KeyboardHost host = KeyboardHost.start("ko_KR").type("gk gks{-5}");
        assertEquals("하", composing(host));
        host.type("{-5}");
        assertEquals("ㅎ", composing(host));
        host.type("{-5}");
        assertEquals("하 ", host.text());
        host.type("{-5}");
        assertEquals("하", host.text());
    }

    @Test
    public void shiftGivesOneShiftedJamoThenTheKoreanLayoutReturns() {
        // After shift {-1} the q position shows ㅃ; typing it gives ㅃ and the unshifted layout
        // returns.
        KeyboardHost host = KeyboardHost.start("ko_KR").type("{-1}");
        assertEquals("ㅃ", qLabel(host));
        host.type("Q");
        assertEquals("ㅃ", composing(host));
        assertEquals("ㅂ", qLabel(host));
    }

    @Test
    public void aNonLetterKeyCommitsTheCompositionFirst() {
        // The mode key {-2} commits 한 before the symbols layout types @.
        KeyboardHost host = KeyboardHost.start("ko_KR").type("gks{-2}@");
        assertEquals("한@", host.text());
        assertEquals("", composing(host));
    }
}

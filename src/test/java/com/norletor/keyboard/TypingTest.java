/*
 * Each test starts a host on en_US, touches keys by code through KeyboardHost and checks the
 * field's text, the layout now shown, the key labels or the current subtype. Mode changes are
 * timed by the wall clock, so the mode test sleeps past the toggle delay between presses.
 */
package com.norletor.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckedTextView;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Typing through the keys of the keyboard on screen: letters and shift, separators and enter,
 * delete, the keyboard modes, close, key labels, languages, options and the D-pad. JapaneseTest
 * covers the candidate strip.
 */
@RunWith(RobolectricTestRunner.class)
public class TypingTest {

    /**
     * The label of the first key with the given code; findKey throws if there is none.
     */
    private static String label(KeyboardHost host, int code) {
        return String.valueOf(KeyboardHost.findKey(host.keyboardView().getKeyboard(), code).label);
    }

    /**
     * Scans every key of the shown layout; unlike findKey, a missing code gives false instead of
     * an exception.
     */
    private static boolean hasKey(KeyboardHost host, int code) {
        for (Keyboard.Key key : host.keyboardView().getKeyboard().getKeys()) {
            if (key.codes[0] == code) {
                return true;
            }
        }
        return false;
    }

    /**
     * Reads the subtype from the input method manager, which HostInputMethodManager updates when
     * the keyboard switches.
     */
    private static String currentLocale() {
        InputMethodManager imm = (InputMethodManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        return imm.getCurrentInputMethodSubtype().getLocale();
    }

    /**
     * The keyboard times its mode toggles by the wall clock.
     */
    private static void waitOutToggleDelay() {
        try {
            // 510 ms lies just past the 500 ms window in which a second mode press is refused.
            Thread.sleep(510);
        } catch (InterruptedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Test
    public void lettersAreCommittedAndShiftCapitalisesOnceOrUntilReleased() {
        // One shift capitalises only the next letter, T; a double shift locks it for E and R until
        // another shift releases it before the final e.
        KeyboardHost host = KeyboardHost.start("en_US").type("hi{-1}th{-1}{-1}er{-1}e");
        assertEquals("hiThERe", host.text());
        // A key that carries text, as a layout's keyOutputText gives it, types all of it.
        KeyboardHost.findKey(host.keyboardView().getKeyboard(), ',').text = ", ok";
        assertEquals("hiThERe, ok.", host.type(",.").text());

        KeyboardHost sentence = KeyboardHost.start("en_US",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES, EditorInfo.IME_ACTION_DONE, null);
        // Sentence caps start the editor shifted, and the shift ends after one letter.
        assertTrue(sentence.keyboardView().isShifted());
        assertEquals("Ok", sentence.type("ok").text());
    }

    @Test
    public void separatorsAreSentAndEnterPerformsTheActionOrTypesANewLine() {
        KeyboardHost host = KeyboardHost.start("en_US");
        List<Integer> actions = new ArrayList<>();
        host.editText.setOnEditorActionListener((view, actionId, event) -> actions.add(actionId));
        // The newline key performs the editor's DONE action instead of typing, and the listener
        // sees it once.
        host.type("a b,c\n");
        assertEquals("a b,c", host.text());
        assertEquals(Arrays.asList(EditorInfo.IME_ACTION_DONE), actions);

        KeyboardHost multiLine = KeyboardHost.start("en_US",
                InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE, EditorInfo.IME_ACTION_DONE, null);
        assertEquals("a\nb", multiLine.type("a\nb").text());
    }

    @Test
    public void deleteAndSwipeLeftSendDeleteToTheEditor() {
        KeyboardHost host = KeyboardHost.start("en_US").type("abc{-5}");
        assertEquals("ab", host.text());
        // A leftward swipe of 200 pixels across the keyboard deletes one more character, as the
        // delete key {-5} did.
        host.swipe(-200, 0);
        assertEquals("a", host.text());
    }

    @Test
    public void modeKeySwitchesToSymbolsAndShiftToShiftedSymbols() {
        // The mode key {-2} brings in the symbols layout, recognised by its @ key.
        KeyboardHost host = KeyboardHost.start("en_US").type("{-2}");
        assertTrue(hasKey(host, '@'));
        host.type("{-2}");
        assertTrue("a second press within 500 ms is refused", hasKey(host, '@'));

        waitOutToggleDelay();
        // Shift on symbols switches to shifted symbols, which have a ~ key; pressing it again goes
        // back.
        host.type("{-1}");
        assertTrue(hasKey(host, '~'));
        waitOutToggleDelay();
        host.type("{-1}");
        assertTrue(hasKey(host, '@'));
        waitOutToggleDelay();
        host.type("{-2}q");
        assertEquals("q", host.text());
    }

    @Test
    public void closeKeyAndSwipeDownHideTheKeyboard() {
        // The close key {-3} hides the keyboard; a downward swipe of 150 pixels does the same on a
        // fresh host.
        KeyboardHost host = KeyboardHost.start("en_US").type("{-3}");
        assertFalse(host.isKeyboardShown());
        host = KeyboardHost.start("en_US");
        host.swipe(0, 150);
        assertFalse(host.isKeyboardShown());
    }

    @Test
    public void enterKeyShowsTheActionAndSpaceKeyTheLanguage() {
        KeyboardHost host = KeyboardHost.start("en_US", InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_GO, null);
        // The enter key's label follows the editor's action, and the space key's label the current
        // subtype's name.
        assertEquals("Go", label(host, '\n'));
        assertEquals("English (US)", label(host, ' '));
    }

    @Test
    public void languageKeyAndDialogSwitchTheSubtypeAndItsLayout() {
        // Each press of {-37} moves to the next enabled subtype, en_US to ca_FR to ko_KR, and the
        // layout follows it.
        KeyboardHost host = KeyboardHost.start("en_US").type("{-37}");
        assertEquals("ca_FR", currentLocale());
        assertEquals("Valencian (FR)", label(host, ' '));
        host.type("{-37}");
        assertEquals("ko_KR", currentLocale());
        assertEquals("ㅂ", label(host, 'q'));

        // A long press on space, held 2000 ms by touchKey, opens a dialog listing every subtype
        // with the current one checked.
        host.touchKey(' ', true);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ListView rows = dialog.getListView();
        List<String> captions = new ArrayList<>();
        List<Boolean> checked = new ArrayList<>();
        for (int i = 0; i < rows.getAdapter().getCount(); i++) {
            CheckedTextView row = (CheckedTextView) rows.getAdapter().getView(i, null, rows);
            captions.add(row.getText().toString());
            checked.add(row.isChecked());
        }
        assertEquals(Arrays.asList("English (US)", "Valencian (FR)", "Korean (KR)", "Japanese (JP)"), captions);
        assertEquals(Arrays.asList(false, false, true, false), checked);

        // Choosing the first row switches to en_US and relabels the space key.
        shadowOf(dialog).clickOnItem(0);
        assertEquals("en_US", currentLocale());
        assertEquals("English (US)", label(host, ' '));

        host.touchKey(' ', true);
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        host.ime.hideSoftInput(0, null);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void optionsKeyHidesTheKeyboardAndAsksForThePicker() {
        // Key code -100 hides the keyboard and asks the system for the picker, which
        // HostInputMethodManager records.
        KeyboardHost host = KeyboardHost.start("en_US").type("{-100}");
        assertFalse(host.isKeyboardShown());
        assertTrue(HostInputMethodManager.pickerShown);
    }

    @Test
    public void dpadMovesTheFocusCentreTypesItAndBackHides() {
        KeyboardHost host = KeyboardHost.start("en_US");
        // Focus moves by key position, so right then down lands on s and centre types it; left
        // then up from there lands on q.
        host.pressKey(KeyEvent.KEYCODE_DPAD_RIGHT);
        host.pressKey(KeyEvent.KEYCODE_DPAD_DOWN);
        host.pressKey(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("s", host.text());
        host.pressKey(KeyEvent.KEYCODE_DPAD_LEFT);
        host.pressKey(KeyEvent.KEYCODE_DPAD_UP);
        host.pressKey(KeyEvent.KEYCODE_DPAD_CENTER);
        assertEquals("sq", host.text());

        // The back key, sent through the session, hides the keyboard.
        host.pressKey(KeyEvent.KEYCODE_BACK);
        assertFalse(host.isKeyboardShown());
    }
}

/*
 * Each test starts the service through KeyboardHost and checks what the system would see: the
 * keyboard-state broadcasts, the layout chosen for the editor's input class, the result codes of
 * show and hide, the window position derived from the editor's extras, and dragging. The broadcast
 * history builds up over a test, so each check compares the whole list so far.
 */
package com.norletor.keyboard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.inputmethodservice.Keyboard;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.norletor.keyboard.states.KeyboardType;
import com.norletor.keyboard.keyboards.LatinKeyboard;
import com.norletor.keyboard.views.DraggableKeyboardView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * The service in its host: start and stop, starting input, showing and hiding, placement and
 * dragging. Native graphics lay the keyboard out as a screen does.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServiceTest {
    /**
     * The service announces its shown state with this action, carrying a boolean "state" extra.
     */
    private static final String SOFT_KEYBOARD = "com.android.systemui.notification.SOFT_KEYBOARD";
    /**
     * Sending this action asks the service to announce its current state again.
     */
    private static final String SEND_STATE = "com.android.systemui.notification.SEND_SOFT_KEYBOARD_STATE";

    /**
     * Collects the state extra of every keyboard broadcast sent so far, in sending order; a
     * missing extra counts as true.
     */
    private static List<Boolean> states() {
        List<Boolean> states = new ArrayList<>();
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            if (SOFT_KEYBOARD.equals(intent.getAction())) {
                states.add(intent.getBooleanExtra("state", true));
            }
        }
        return states;
    }

    private static void requestState() {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(SEND_STATE));
        // Idling runs the receiver so its answer is in the list before the caller checks it.
        ShadowLooper.idleMainLooper();
    }

    /**
     * Builds editor extras giving the field's top-left and bottom-right corners on screen with
     * fullScreen set, for the placement tests to pass to start.
     */
    private static Bundle field(int posX, int posY, int endX, int endY) {
        Bundle extras = new Bundle();
        extras.putInt("posX", posX);
        extras.putInt("posY", posY);
        extras.putInt("endX", endX);
        extras.putInt("endY", endY);
        extras.putBoolean("fullScreen", true);
        return extras;
    }

    /**
     * The keyboard window's x and y as set in its layout params.
     */
    private static int[] windowPosition(KeyboardHost host) {
        WindowManager.LayoutParams params = (WindowManager.LayoutParams) host.keyboardWindow().getLayoutParams();
        return new int[] {params.x, params.y};
    }

    /**
     * Fails unless the keyboard window lies on the screen and every key of the keyboard shown lies
     * inside the keyboard view and the window.
     */
    private static KeyboardHost assertKeysOnScreen(KeyboardHost host) {
        View window = host.keyboardWindow();
        int[] at = windowPosition(host);
        DisplayMetrics screen = window.getResources().getDisplayMetrics();
        assertTrue(Arrays.toString(at), at[0] >= 0 && at[1] >= 0 && at[0] + window.getWidth() <= screen.widthPixels
                && at[1] + window.getHeight() <= screen.heightPixels);
        DraggableKeyboardView view = host.keyboardView();
        int[] origin = new int[2];
        view.getLocationInWindow(origin);
        for (Keyboard.Key key : view.getKeyboard().getKeys()) {
            // Key positions are measured from the view's content origin, so the view's padding and
            // its offset in the window are added to reach window coordinates.
            int right = view.getPaddingLeft() + key.x + key.width;
            int bottom = view.getPaddingTop() + key.y + key.height;
            assertTrue(String.valueOf(key.label), key.x >= 0 && key.y >= 0 && right <= view.getWidth()
                    && bottom <= view.getHeight() && origin[0] + right <= window.getWidth()
                    && origin[1] + bottom <= window.getHeight());
        }
        return host;
    }

    @Test
    public void createBroadcastsHiddenAnswersRequestsAndDestroyBroadcastsHidden() {
        KeyboardHost host = KeyboardHost.start("en_US");
        // Creation broadcasts hidden first, then the first show broadcasts shown.
        assertEquals(Arrays.asList(false, true), states());

        requestState();
        // A request is answered with the current state, still shown.
        assertEquals(Arrays.asList(false, true, true), states());

        host.service.onDestroy();
        requestState();
        // Only one false is added across destroy and the request after it, so the destroyed
        // service no longer answers.
        assertEquals(Arrays.asList(false, true, true, false), states());

        // The system may create the service before its input method is enabled.
        shadowOf((InputMethodManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.INPUT_METHOD_SERVICE)).setEnabledInputMethodInfoList(Collections.emptyList());
        // Creating a service in that case still appends a hidden broadcast.
        Robolectric.setupService(SMARTKeyboardService.class);
        assertEquals(Arrays.asList(false, true, true, false, false), states());
    }

    @Test
    public void startInputPicksTheKeyboardByInputClass() {
        // A plain text editor gets the full letter layout, taken here as more than thirty keys.
        assertTrue(assertKeysOnScreen(KeyboardHost.start("en_US")).keyboardView().getKeyboard().getKeys().size() > 30);
        LatinKeyboard numeric = (LatinKeyboard) assertKeysOnScreen(KeyboardHost.start("en_US",
                EditorInfo.TYPE_CLASS_NUMBER, EditorInfo.IME_ACTION_DONE, null)).keyboardView().getKeyboard();
        assertEquals(KeyboardType.NUMERIC, numeric.getKeyboardType());
        for (int inputClass : new int[] {EditorInfo.TYPE_CLASS_PHONE, EditorInfo.TYPE_CLASS_DATETIME}) {
            KeyboardHost host = assertKeysOnScreen(KeyboardHost.start("en_US", inputClass,
                    EditorInfo.IME_ACTION_DONE, null));
            // findKey throws when no key has the code, so this passes only if phone and date-time
            // editors get a layout with an @ key.
            KeyboardHost.findKey(host.keyboardView().getKeyboard(), '@');
        }

        KeyboardHost host = KeyboardHost.start("en_US");
        EditorInfo noOptions = new EditorInfo();
        InputConnection connection = host.editText.onCreateInputConnection(noOptions);
        // Set after onCreateInputConnection, which fills the EditorInfo from the EditText, so the
        // editor passes no IME options at all.
        noOptions.imeOptions = 0;
        host.ime.restartInput(connection, noOptions);
        assertTrue(host.isKeyboardShown());
        // A fresh start with these options, unlike the restart, takes the keyboard down once
        // pending work runs.
        host.ime.startInput(connection, noOptions);
        ShadowLooper.idleMainLooper();
        assertFalse(host.isKeyboardShown());
    }

    @Test
    public void showHideAndToggleReportTheirResultsAndBroadcastTheState() {
        KeyboardHost host = KeyboardHost.start("en_US");
        // start already showed the keyboard with a receiver, so this second show reports
        // RESULT_UNCHANGED_SHOWN; results keeps each receiver's code in call order.
        host.ime.showSoftInput(0, host.receiver());
        host.ime.hideSoftInput(0, host.receiver());
        assertFalse(host.isKeyboardShown());
        host.ime.hideSoftInput(0, host.receiver());
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(InputMethodManager.RESULT_SHOWN, InputMethodManager.RESULT_UNCHANGED_SHOWN,
                InputMethodManager.RESULT_HIDDEN, InputMethodManager.RESULT_UNCHANGED_HIDDEN), host.results);

        // toggleSoftInput on the session flips the shown state on each call, shown here and hidden
        // after the next.
        host.session.toggleSoftInput(0, 0);
        ShadowLooper.idleMainLooper();
        assertTrue(host.isKeyboardShown());
        host.session.toggleSoftInput(0, 0);
        ShadowLooper.idleMainLooper();
        assertFalse(host.isKeyboardShown());
        assertEquals(Arrays.asList(false, true, true, false, false, true, true, false, false), states());
    }

    @Test
    public void placesTheKeyboardBelowOrAboveTheFieldOnTheTouchOrAtTheCentre() {
        // With room under it, the window goes at the field's left edge, its top at the field's
        // bottom 60.
        assertEquals("[10, 60]", Arrays.toString(windowPosition(KeyboardHost.start("en_US",
                EditorInfo.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE, field(10, 20, 300, 60)))));
        // For a field low on the screen, starting at 300, the keyboard goes above it, its top
        // again at 60 here.
        assertEquals("[10, 60]", Arrays.toString(windowPosition(KeyboardHost.start("en_US",
                EditorInfo.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE, field(10, 300, 300, 340)))));
        // A touch inside a field that fills most of the screen places the window by the touch, its
        // top landing at touchY 100.
        Bundle touched = field(10, 10, 310, 460);
        touched.putInt("touchX", 100);
        touched.putInt("touchY", 100);
        assertEquals("[20, 100]", Arrays.toString(windowPosition(KeyboardHost.start("en_US",
                EditorInfo.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE, touched))));
        // A field of zero size and one from 0 to 460 high both fall back to the centre position.
        assertEquals("[80, 110]", Arrays.toString(windowPosition(KeyboardHost.start("en_US",
                EditorInfo.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE, field(0, 0, 0, 0)))));
        assertEquals("[80, 110]", Arrays.toString(windowPosition(KeyboardHost.start("en_US",
                EditorInfo.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE, field(10, 0, 310, 460)))));
        // Below the status bar, whose height the extras' field is shifted by.
        Bundle belowStatusBar = field(10, 40, 300, 80);
        // Here the field's bottom 80 becomes 56, so the bar measures 24 pixels.
        belowStatusBar.putBoolean("fullScreen", false);
        assertEquals("[10, 56]", Arrays.toString(windowPosition(KeyboardHost.start("en_US",
                EditorInfo.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE, belowStatusBar))));
    }

    @Test
    public void dragMovesTheWindowAndPinsItUntilNewInputStarts() {
        KeyboardHost host = KeyboardHost.start("en_US", EditorInfo.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE,
                field(10, 20, 300, 60));
        View dragArea = host.container().findViewById(R.id.drag_area);
        int[] grab = new int[2];
        dragArea.getLocationOnScreen(grab);
        long down = SystemClock.uptimeMillis();
        KeyboardHost.touch(host.container(), MotionEvent.ACTION_DOWN, down, grab[0] + 2, grab[1] + 2);
        // The finger goes down on the drag area and moves by 30 and 40, so the window moves the
        // same amount from [10, 60].
        KeyboardHost.touch(host.container(), MotionEvent.ACTION_MOVE, down, grab[0] + 32, grab[1] + 42);
        assertEquals("[40, 100]", Arrays.toString(windowPosition(host)));
        // The window follows the finger to the release point, a total move of 50 and 60.
        KeyboardHost.touch(host.container(), MotionEvent.ACTION_UP, down, grab[0] + 52, grab[1] + 62);
        assertEquals("[60, 120]", Arrays.toString(windowPosition(host)));

        // Hiding and showing keep the dragged position.
        host.ime.hideSoftInput(0, null);
        host.ime.showSoftInput(0, null);
        assertEquals("[60, 120]", Arrays.toString(windowPosition(host)));

        // A new start of input drops the pinned position, and the next show places the window
        // below the field again.
        host.startInput();
        host.ime.showSoftInput(0, null);
        assertEquals("[10, 60]", Arrays.toString(windowPosition(host)));
    }
}

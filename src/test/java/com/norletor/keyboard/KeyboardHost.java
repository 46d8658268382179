package com.norletor.keyboard;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.inputmethodservice.Keyboard;
import android.os.Binder;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManagerGlobal;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethod;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSession;
import android.widget.EditText;

import com.norletor.keyboard.states.ShiftState;
import com.norletor.keyboard.views.CandidateView;
import com.norletor.keyboard.views.DraggableContainerView;
import com.norletor.keyboard.views.DraggableKeyboardView;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Plays the system's part for the keyboard: enables the input method that the manifest declares,
 * creates the service, attaches a token, binds and starts input on an EditText in an activity,
 * asks to show the soft input, and then touches keys on the keyboard shown.
 */
public class KeyboardHost {
    static KeyboardHost current;

    public final SMARTKeyboardService service;
    public final SMARTKeyboardService.InputMethodImpl ime;
    public final InputMethodSession session;
    public final EditText editText;
    public final List<Integer> results = new ArrayList<>();

    /**
     * A plain text editor with the given subtype enabled and current, its keyboard shown.
     */
    public static KeyboardHost start(String subtype) {
        return start(subtype, EditorInfo.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE, null);
    }

    public static KeyboardHost start(String subtype, int inputType, int imeOptions, Bundle extras) {
        KeyboardHost host = new KeyboardHost(subtype, inputType, imeOptions, extras);
        host.ime.showSoftInput(0, host.receiver());
        ShadowLooper.idleMainLooper();
        return host;
    }

    private KeyboardHost(String subtype, int inputType, int imeOptions, Bundle extras) {
        current = this;
        HostInputMethodManager.pickerShown = false;
        // A new process starts unshifted; the test sandbox keeps static state from test to test.
        ShiftState.releaseCaps();
        Context app = RuntimeEnvironment.getApplication();
        List<ResolveInfo> services = app.getPackageManager().queryIntentServices(
                new Intent(InputMethod.SERVICE_INTERFACE), PackageManager.GET_META_DATA);
        InputMethodInfo info;
        try {
            info = new InputMethodInfo(app, services.get(0));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        InputMethodManager imm = (InputMethodManager) app.getSystemService(Context.INPUT_METHOD_SERVICE);
        HostInputMethodManager shadowImm = (HostInputMethodManager) shadowOf(imm);
        shadowImm.setInputMethodInfoList(Collections.singletonList(info));
        shadowImm.setEnabledInputMethodInfoList(Collections.singletonList(info));
        for (int i = 0; i < info.getSubtypeCount(); i++) {
            if (info.getSubtypeAt(i).getLocale().equals(subtype)) {
                shadowImm.setCurrentInputMethodSubtype(info.getSubtypeAt(i));
            }
        }

        Activity activity = Robolectric.buildActivity(Activity.class).setup().windowFocusChanged(true).get();
        editText = new EditText(activity);
        editText.setInputType(inputType);
        editText.setImeOptions(imeOptions);
        if (extras != null) {
            editText.getInputExtras(true).putAll(extras);
        }
        activity.setContentView(editText);
        editText.requestFocus();

        service = Robolectric.setupService(SMARTKeyboardService.class);
        ime = (SMARTKeyboardService.InputMethodImpl) service.onCreateInputMethodInterface();
        session = service.onCreateInputMethodSessionInterface();
        ime.attachToken(new Binder());
        startInput();
    }

    /**
     * Starts input anew on the editor, as the system does when the editor gains focus.
     */
    public void startInput() {
        EditorInfo editorInfo = new EditorInfo();
        InputConnection inputConnection = editText.onCreateInputConnection(editorInfo);
        ime.bindInput(new InputBinding(inputConnection, null, 0, 0));
        ime.startInput(inputConnection, editorInfo);
        ShadowLooper.idleMainLooper();
    }

    public ResultReceiver receiver() {
        return new ResultReceiver(null) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                results.add(resultCode);
            }
        };
    }

    /**
     * Touches the key of each character; {N} stands for the key whose code is N.
     */
    public KeyboardHost type(String keys) {
        for (int i = 0; i < keys.length(); i++) {
            int code = keys.charAt(i);
            if (code == '{') {
                int end = keys.indexOf('}', i);
                code = Integer.parseInt(keys.substring(i + 1, end));
                i = end;
            }
            touchKey(code, false);
        }
        return this;
    }

    /**
     * Presses the key with the given code on the keyboard shown, holding it for a long press
     * when asked.
     */
    public void touchKey(int code, boolean longPress) {
        DraggableKeyboardView view = keyboardView();
        Keyboard.Key key = findKey(view.getKeyboard(), code);
        int[] origin = screenOrigin(view);
        int x = origin[0] + key.x + key.width / 2 + view.getPaddingLeft();
        int y = origin[1] + key.y + key.height / 2 + view.getPaddingTop();
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, x, y);
        if (longPress) {
            ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
        }
        touch(view, MotionEvent.ACTION_UP, down, x, y);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Taps the middle of the index-th of the words that share the candidate strip's width.
     */
    public void tapCandidate(int index) {
        CandidateView strip = candidateView();
        int[] origin = screenOrigin(strip);
        int x = origin[0] + strip.getWidth() * (2 * index + 1) / (2 * suggestions().size());
        long down = SystemClock.uptimeMillis();
        touch(strip, MotionEvent.ACTION_DOWN, down, x, origin[1] + 5);
        touch(strip, MotionEvent.ACTION_UP, down, x, origin[1] + 5);
        ShadowLooper.idleMainLooper();
    }

    /**
     * Flings a finger across the keyboard from its centre by dx and dy within 20 ms.
     */
    public void swipe(int dx, int dy) {
        DraggableKeyboardView view = keyboardView();
        int[] origin = screenOrigin(view);
        int x = origin[0] + view.getWidth() / 2;
        int y = origin[1] + view.getHeight() / 2;
        long down = SystemClock.uptimeMillis();
        touch(view, MotionEvent.ACTION_DOWN, down, down, x, y);
        touch(view, MotionEvent.ACTION_MOVE, down, down + 10, x + dx / 2, y + dy / 2);
        touch(view, MotionEvent.ACTION_UP, down, down + 20, x + dx, y + dy);
        ShadowLooper.idleMainLooper();
    }

    public static void touch(View view, int action, long downTime, int screenX, int screenY) {
        touch(view, action, downTime, SystemClock.uptimeMillis(), screenX, screenY);
    }

    /**
     * Hands the view a touch at a point on the screen, in the view's own coordinates as the
     * window does.
     */
    public static void touch(View view, int action, long downTime, long eventTime, int screenX, int screenY) {
        int[] origin = screenOrigin(view);
        MotionEvent event = MotionEvent.obtain(downTime, eventTime, action, screenX, screenY, 0);
        event.offsetLocation(-origin[0], -origin[1]);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * Sends a hardware key press and release through the input method session.
     */
    public void pressKey(int keyCode) {
        session.dispatchKeyEvent(0, new KeyEvent(KeyEvent.ACTION_DOWN, keyCode), null);
        session.dispatchKeyEvent(0, new KeyEvent(KeyEvent.ACTION_UP, keyCode), null);
        ShadowLooper.idleMainLooper();
    }

    private static int[] screenOrigin(View view) {
        int[] origin = new int[2];
        view.getLocationOnScreen(origin);
        return origin;
    }

    public static Keyboard.Key findKey(Keyboard keyboard, int code) {
        for (Keyboard.Key key : keyboard.getKeys()) {
            if (key.codes[0] == code) {
                return key;
            }
        }
        throw new IllegalArgumentException("no key with code " + code);
    }

    /**
     * The keyboard view in the keyboard window on screen, or null while none is shown.
     */
    public DraggableKeyboardView keyboardView() {
        DraggableContainerView container = container();
        return container == null ? null : (DraggableKeyboardView) container.getKeyboardView();
    }

    public DraggableContainerView container() {
        View window = keyboardWindow();
        return window == null ? null : (DraggableContainerView) find(Collections.singletonList(window),
                DraggableContainerView.class);
    }

    public CandidateView candidateView() {
        View window = keyboardWindow();
        return window == null ? null : (CandidateView) find(Collections.singletonList(window), CandidateView.class);
    }

    public boolean isKeyboardShown() {
        return keyboardView() != null;
    }

    @SuppressWarnings("unchecked")
    public List<String> suggestions() {
        CandidateView view = candidateView();
        return view == null ? Collections.emptyList() : (List<String>) ReflectionHelpers.getField(view, "mSuggestions");
    }

    public String text() {
        return editText.getText().toString();
    }

    /**
     * The root view of this service's keyboard window, once the pending window changes are done.
     */
    public View keyboardWindow() {
        ShadowLooper.idleMainLooper();
        for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
            if (root.getContext() == service) {
                return root;
            }
        }
        return null;
    }

    private static View find(List<View> roots, Class<?> type) {
        for (View root : roots) {
            if (type.isInstance(root)) {
                return root;
            }
            if (root instanceof ViewGroup) {
                ViewGroup group = (ViewGroup) root;
                List<View> children = new ArrayList<>();
                for (int i = 0; i < group.getChildCount(); i++) {
                    children.add(group.getChildAt(i));
                }
                View found = find(children, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}

package com.norletor.keyboard;

import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowInputMethodManager;

/**
 * The system's side of the input method calls that the keyboard makes: it hands a show or hide
 * request back to the input method, keeps the subtype it switches to and notes a picker request.
 */
@Implements(InputMethodManager.class)
public class HostInputMethodManager extends ShadowInputMethodManager {
    static boolean pickerShown;

    @Implementation
    protected void showSoftInputFromInputMethod(IBinder token, int flags) {
        KeyboardHost.current.ime.showSoftInput(flags, null);
    }

    @Implementation
    protected void hideSoftInputFromInputMethod(IBinder token, int flags) {
        KeyboardHost.current.ime.hideSoftInput(flags, null);
    }

    @Implementation(methodName = "setCurrentInputMethodSubtype")
    protected boolean switchInputMethodSubtype(InputMethodSubtype subtype) {
        setCurrentInputMethodSubtype(subtype);
        KeyboardHost.current.ime.changeInputMethodSubtype(subtype);
        return true;
    }

    @Implementation
    protected void showInputMethodPicker() {
        pickerShown = true;
    }
}

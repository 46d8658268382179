/*
 * Fetches the InputMethodManager system service once from the context and passes each show or hide
 * request on to it with the input method's token and flags unchanged.
 */
package com.norletor.keyboard.managers;

import android.content.Context;
import android.os.IBinder;
import android.view.inputmethod.InputMethodManager;

import com.norletor.keyboard.interfaces.IInputMethodServiceManager;

/**
 * Asks the system, through InputMethodManager, to show or hide this input method's soft input.
 */
public class InputMethodServiceManager implements IInputMethodServiceManager {
    private final InputMethodManager mInputMethodManager;

    /**
     * The token must be the one the system gave this input method; flags are the
     * InputMethodManager show or hide flags.
     */
    public InputMethodServiceManager(Context context) {
        mInputMethodManager = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
    }

    @Override
    public void showSoftInputFromInputMethod(IBinder inputMethodToken, int flags) {
        mInputMethodManager.showSoftInputFromInputMethod(inputMethodToken, flags);
    }

    @Override
    public void hideSoftInputFromInputMethod(IBinder inputMethodToken, int flags) {
        mInputMethodManager.hideSoftInputFromInputMethod(inputMethodToken, flags);
    }
}

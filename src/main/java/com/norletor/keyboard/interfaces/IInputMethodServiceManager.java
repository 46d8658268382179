/*
 * Declares showing and hiding the soft input for an input method token, with flags.
 */
package com.norletor.keyboard.interfaces;

import android.os.IBinder;

public interface IInputMethodServiceManager {
    void showSoftInputFromInputMethod(IBinder inputMethodToken, int flags);
    void hideSoftInputFromInputMethod(IBinder inputMethodToken, int flags);
}

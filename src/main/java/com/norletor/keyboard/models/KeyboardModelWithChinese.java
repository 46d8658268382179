/*
 * Passes every constructor argument in the same order to KeyboardModelWithJapanese and adds no
 * fields or methods, so it behaves exactly as that model.
 */
package com.norletor.keyboard.models;

import android.content.Context;

import com.norletor.keyboard.interfaces.IDisplayManager;
import com.norletor.keyboard.interfaces.IInputConnectionManager;
import com.norletor.keyboard.interfaces.IInputMethodServiceManager;
import com.norletor.keyboard.interfaces.IKeyboardSubTypeManager;
import com.norletor.keyboard.interfaces.ISystemTimeManager;

/**
 * The model the service builds; it adds nothing to the Japanese model.
 */
public class KeyboardModelWithChinese extends KeyboardModelWithJapanese {

    /**
     * Each helper is passed as an interface, so another implementation can be supplied in its
     * place.
     */
    public KeyboardModelWithChinese(Context context,
                                    IInputMethodServiceManager ime,
                                    IInputConnectionManager inputConnectionHandler,
                                    StringBuilder composing, ISystemTimeManager systemTimeManager,
                                    IDisplayManager displayWrapper,
                                    IKeyboardSubTypeManager subtypeManager) {
        super(context, ime, inputConnectionHandler, composing, systemTimeManager, displayWrapper,
                subtypeManager);
    }
}

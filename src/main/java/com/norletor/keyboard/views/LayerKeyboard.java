/*
 * A KeyboardView subclass that only passes both constructors through and serves as the base of the
 * draggable keyboard view.
 */
package com.norletor.keyboard.views;

import android.content.Context;
import android.inputmethodservice.KeyboardView;
import android.util.AttributeSet;

public class LayerKeyboard extends KeyboardView {

    public LayerKeyboard(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public LayerKeyboard(Context context, AttributeSet attrs) {
        super(context, attrs);
    }


}

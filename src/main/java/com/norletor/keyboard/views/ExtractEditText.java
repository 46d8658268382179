package com.norletor.keyboard.views;

import android.content.Context;
import android.util.AttributeSet;

/**
 * The editor that shows the extracted text of the current field.
 */
public class ExtractEditText extends android.inputmethodservice.ExtractEditText {

    public ExtractEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}

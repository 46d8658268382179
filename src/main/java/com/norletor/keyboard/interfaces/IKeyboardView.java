/*
 * Declares a keyboard view with shift state, back presses, long presses and focus moves between
 * Keyboard.Key objects, placed inside an IDraggableView parent.
 */
package com.norletor.keyboard.interfaces;

import android.inputmethodservice.Keyboard;
import android.view.KeyEvent;

public interface IKeyboardView {
    boolean isViewShifted();
    void setParentView(IDraggableView parentView);
    void closeKeyboardView();
    void invalidateAllKeys();
    boolean processBackPress();
    void processShiftStateChange(boolean shifted);
    public boolean onKeyLongPress(int key, KeyEvent event);
    void changeFocusKey(Keyboard.Key key);
}

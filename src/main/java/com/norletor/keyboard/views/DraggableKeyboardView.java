/*
 * A keyboard view that turns off key previews, draws a focus highlight over the key chosen through
 * changeFocusKey, and sends code -113 when space is long-pressed. The parent container calls
 * changeFocusKey on each D-pad move and links itself in through setParentView. While a key has
 * focus, hardware long-presses are consumed here.
 */
package com.norletor.keyboard.views;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.inputmethodservice.Keyboard;
import android.util.AttributeSet;
import android.util.Log;
import android.view.KeyEvent;

import com.norletor.keyboard.R;
import com.norletor.keyboard.interfaces.IDraggableView;
import com.norletor.keyboard.interfaces.IKeyboardView;

public class DraggableKeyboardView extends LayerKeyboard implements IKeyboardView {
    /**
     * The cast applies before the multiplication, so a padding of 7.5 pixels truncates to 7 and
     * gives 14.
     */
    private final int FOCUSED_KEY_PADDING = (int) getContext().getResources().getDimension(R.dimen.keyboard_padding) * 2;
    private IDraggableView mParentView;
    /**
     * The key drawn with the focus background; null means no highlight is drawn and long-presses
     * pass through to the superclass.
     */
    private Keyboard.Key mSoftKeyFocus;

    public DraggableKeyboardView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initKeyboard();
    }

    public DraggableKeyboardView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initKeyboard();
    }

    @Override
    public void setParentView(IDraggableView containerView) {
        mParentView = containerView;
    }

    @Override
    public void closeKeyboardView() {
        closing();
    }


    @Override
    public boolean processBackPress() {
        return super.handleBack();
    }


    @Override
    public void processShiftStateChange(final boolean shifted) {
        Log.d("SMARTKeyboard:DraggableKeyboardView", "Setting keyboard view shift state: " + shifted);
        setShifted(shifted);
    }

    @Override
    public boolean isViewShifted() {
        return isShifted();
    }

    @Override
    protected boolean onLongPress(Keyboard.Key popupKey) {
        Log.d("SMARTKeyboard:DraggableKeyboardView", "onLongKey  " + popupKey);
        // Checks the key's primary code against the space character; every other key keeps the
        // default long-press behaviour.
        if (' ' == popupKey.codes[0]) {
            // long press on space sends the special key code -113
            getOnKeyboardActionListener().onKey(-113, null);
            return true;
        } else {
            return super.onLongPress(popupKey);
        }
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        Log.d("SMARTKeyboard:DraggableKeyboardView", "onLongKeyPress " + keyCode);
        // While a soft key has focus, a hardware long-press is reported as handled and never
        // reaches the superclass.
        return mSoftKeyFocus != null ? true : super.onKeyLongPress(keyCode, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        Log.d("SMARTKeyboard:DraggableKeyboardView", "onKeyDown" + event);
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        Log.d("SMARTKeyboard:DraggableKeyboardView", "onKeyUp" + event);
        return super.onKeyUp(keyCode, event);
    }

    private void initKeyboard() {
        setPreviewEnabled(false);
    }

    @Override
    public void changeFocusKey(Keyboard.Key key) {
        Log.d("SMARTKeyboard:DraggableKeyboardView", "Change focus");
        // Redraws only when the focus actually changes, so repeating the same key costs nothing.
        if (mSoftKeyFocus != key) {
            mSoftKeyFocus = key;
            invalidate();
        }
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mSoftKeyFocus != null) {
            // Drawn after the keys so it lies on top, and it extends past the key's right and
            // bottom edges by the padding. Example: key (10,20) sized 50×40 with padding 14 gives
            // bounds (10,20)-(74,74).
            Drawable dr = getContext().getResources().getDrawable(R.drawable.keyboard_button_focused_background);
            dr.setBounds(mSoftKeyFocus.x, mSoftKeyFocus.y, mSoftKeyFocus.x + mSoftKeyFocus.width + FOCUSED_KEY_PADDING,
                    mSoftKeyFocus.y + mSoftKeyFocus.height + FOCUSED_KEY_PADDING);
            dr.draw(canvas);
        }
    }
}

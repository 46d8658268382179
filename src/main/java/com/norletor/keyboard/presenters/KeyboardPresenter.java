/*
 * Connects the keyboard model to the draggable keyboard window: container views are built through
 * the factory, handed to the view manager to show, and key and swipe events from the KeyboardView
 * are forwarded back to the model. mContainerView is the shared current view; setKeyboardView only
 * builds it, while onStartInputView, applyKeyboardContainerView or switchKeyboards install it, and
 * the shift, label and back handlers need it set. getCoordinate turns the position data in the
 * editor's extras into a top-left point for the window unless the user has dragged it, and
 * handleUpdateSelection mirrors selection moves into the fullscreen extract editor.
 */
package com.norletor.keyboard.presenters;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.inputmethodservice.KeyboardView;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;

import com.norletor.keyboard.interfaces.IDraggableKeyboardManager;
import com.norletor.keyboard.interfaces.IKeyboardContainerFactory;
import com.norletor.keyboard.interfaces.IKeyboardContainerView;
import com.norletor.keyboard.interfaces.IKeyboardModel;
import com.norletor.keyboard.interfaces.IKeyboardPresenter;
import com.norletor.keyboard.keyboards.LatinKeyboard;
import com.norletor.keyboard.states.KeyboardType;
import com.norletor.keyboard.views.ExtractEditText;

public class KeyboardPresenter implements IKeyboardPresenter, KeyboardView.OnKeyboardActionListener {
    /**
     * Gates the verbose placement logs only; the other log calls always run.
     */
    private static boolean DEBUG = false;
    private static String LOG_TAG = KeyboardPresenter.class.getSimpleName();
    /**
     * Top-left set by setDragged; while non-null it overrides every computed position, and null
     * brings computed placement back.
     */
    private Point mDraggedTopLeft;

    private IDraggableKeyboardManager mKeyboardViewManager;
    private IKeyboardContainerView mContainerView;
    private IKeyboardContainerFactory mKeyboardContainerFactory;
    private IKeyboardModel mKeyboardModel;
    private ExtractEditText mExtractEditText;
    /**
     * Cached only when an extract editor exists; its startOffset maps editor offsets into the
     * extract editor's text.
     */
    private ExtractedText mExtractedText;

    public KeyboardPresenter(IDraggableKeyboardManager keyboardViewManager, IKeyboardModel model,
                             IKeyboardContainerFactory containerFactory) {
        mKeyboardViewManager = keyboardViewManager;
        mKeyboardModel = model;
        mKeyboardContainerFactory = containerFactory;
    }

    @Override
    public void showKeyboardView() {
        mKeyboardViewManager.showKeyboardView();
    }

    @Override
    public void hideKeyboardView() {
        mKeyboardViewManager.hideKeyboardView();
    }

    @Override
    public IKeyboardContainerView getContainerView() {
        return mContainerView;
    }

    public Point getCoordinate(Bundle extras) {
        // If the keyboard was dragged, keep it at the dragged position
        if (mDraggedTopLeft != null) {
            // Returns a new Point, so callers changing it leave the stored drag point as it is.
            return new Point(mDraggedTopLeft.x, mDraggedTopLeft.y);
        }

        int topOffset = extras.getInt("topOffset");
        int yScreenBound = extras.getInt("displayBoundY");
        int screenWidth = extras.getInt("screenWidth");

        if (DEBUG) {
            Log.d(LOG_TAG, "topOffset: " + topOffset);
        }

        // Vertical bounds are shifted by topOffset, and the touch y below by its absolute value.
        int yTop = extras.getInt("posY") - topOffset;
        int yBot = extras.getInt("endY") - topOffset;
        int xLeft = extras.getInt("posX");
        int xRight = extras.getInt("endX");
        // A missing touchY stays negative after the shift and a missing touchX stays -1, which the
        // check below treats as no touch.
        int touchY = extras.getInt("touchY", -1) - Math.abs(topOffset);
        int touchX = extras.getInt("touchX", -1);
        int height = mKeyboardViewManager.getContainerHeight();
        int width = mKeyboardViewManager.getContainerWidth();
        // Bottom bound used for placement: twice displayBoundY less the offset, e.g. displayBoundY
        // 960 and topOffset 60 give 1860.
        int yScreenBoundLocal = 2*yScreenBound - Math.abs(topOffset);

        // No usable view position was given
        if (yTop + xLeft < 5) {
            if (DEBUG) {
                Log.v(LOG_TAG, "Deferring to screen center");
            }
            // Example: screenWidth 1080 and width 600 give x = 1080 - 900 = 180; a bound of 1860
            // and height 400 give y = 1860 - 600 = 1260.
            return new Point(screenWidth - (width/2 + width), yScreenBoundLocal - (height/2 + height));
        }

        boolean toTouch = false;
        int x;
        if ( touchX == -1 || touchX > xRight || touchX < xLeft || touchY > yBot || touchY < yTop) {
            // Touch point is unusable; check whether the keyboard fits inside the view
            boolean fitsInView = Math.min(yBot, yScreenBoundLocal) - Math.max(yTop, 0) > height;
            // Compares the visible part of the view, clipped to 0 and the bottom bound, with the
            // keyboard height; e.g. a view spanning 100..700 fits a keyboard 400 high.
            if (fitsInView) {
                // DEFER TO TOP LEFT POINT
                if (DEBUG) {
                    Log.v(LOG_TAG, "Deferring to top left");
                }
                // A view starting exactly at y 0 defers to the screen center instead of the
                // clamped top-left.
                if (yTop == 0) {
                    return new Point(screenWidth - (width/2 + width), yScreenBoundLocal - (height/2 + height));
                }
                // Both axes are clamped: x to 0..screenWidth-width so the keyboard stays on
                // screen, y to 0..bottom bound.
                return new Point(Math.max(0, Math.min(xLeft, screenWidth - width)),
                        Math.max(0, Math.min(yTop, yScreenBoundLocal)));
            }
            if (DEBUG) {
                Log.v(LOG_TAG, "Deferring to view");
            }
            // The view is too short for the keyboard, so x aligns with the view's left edge and y
            // is chosen below or above it.
            x = xLeft;
        } else {
            // Center the keyboard horizontally on the touch point
            x = touchX - width / 2;
            // Use the touch point if there is enough room between it and the view edge
            if (touchY >= yScreenBound && touchY - yTop > height/2
                    || touchY < yScreenBound && yBot - touchY > height/2) {
                // DEFER TO CENTER ON TOUCH
                if (DEBUG) {
                    Log.v(LOG_TAG, "Deferring to touch");
                }
                // Example with yScreenBound 960 and height 400: a touch at y 1200 needs more than
                // 200 px of view above it, and a touch at 300 needs more than 200 px below it;
                // otherwise placement falls back to the view.
                toTouch = true;
            }
        }
        // Example: touchX 100 with width 600 gives -200, clamped to 0; touchX 1000 on a 1080
        // screen gives 700, clamped to 480.
        x = Math.max(0, Math.min(x, screenWidth - width));
        if (toTouch) {
            // Place above the touch point when there is no room below it
            if (touchY >= yScreenBoundLocal - height) {
                // Example: bound 1860, height 400 and touchY 1500 put the top at 1100, so the
                // keyboard's bottom edge sits on the touch.
                return new Point(x, touchY - height);
            }
            // Otherwise the top edge sits on the touch point, never above 0.
            return new Point(x, Math.max(0, touchY));
        }
        // Place above the view when there is no room below it
        if (yBot >= yScreenBoundLocal - height) {
            // Example: bound 1860, height 400 and a view spanning 1300..1500 put the keyboard top
            // at 900, directly above the view.
            return new Point(x, yTop - height);

        }
        // yBot had topOffset removed, like every other point returned here.
        return new Point(x, yBot); // below the view
    }

    @Override
    public void onStartInputView(EditorInfo attribute, boolean restarting){
        // Gets a container for the model's current keyboard type and makes it current, closing any
        // open keyboard view on it before the manager shows it.
        mContainerView = mKeyboardContainerFactory.getKeyboardContainerView(
                                                    mKeyboardModel.getCurrentKeyboardType(),
                                                    this,
                                                    mKeyboardViewManager.getWidth(),
                                                    mKeyboardViewManager.getHeight());
        mContainerView.getKeyboardView().closeKeyboardView();
        mKeyboardViewManager.setKeyboardContainerView(mContainerView);

        Log.d(LOG_TAG, "attribute:" + attribute.extras);
        // normalizeEditorInfo adds screenWidth only when the extras hold the field's position.
        if(attribute.extras != null && attribute.extras.containsKey("screenWidth")) {
            // Positioned at the computed point; otherwise the manager's own default position is
            // used.
            Point point = getCoordinate(attribute.extras);
            Log.d(LOG_TAG, "point to start: " + point);
            mKeyboardViewManager.showKeyboardView(point.x, point.y);
        } else {
            Log.w(LOG_TAG, "Supports devices without custom aosp");
            mKeyboardViewManager.showKeyboardView();
        }
    }

    @Override
    public ExtractEditText getExtractEditText() {
        return mExtractEditText;
    }

    @Override
    public boolean isContainerViewSet() {
        return mContainerView != null;
    }

    @Override
    public void createAndSetInputView() {
        // Runs only before any container is current; the QWERTY view it installs is not stored in
        // mContainerView, so isContainerViewSet still reports false afterwards.
        if(mContainerView == null){
            View inputView = onCreateInputView();
            if(inputView != null){
                setInputView(inputView);
            }
        }
    }

    @Override
    public boolean handleBack(int repeatCount) {
        // Only the first back event is handled; repeats, and presses while the keyboard is hidden,
        // return false so the system handles them.
        if (repeatCount == 0) {
            // Back button press
            if (mContainerView != null && mKeyboardViewManager != null &&
                    mKeyboardViewManager.isKeyboardVisible()) {

                // The view gets first chance at the press; only when it does not consume it are
                // the model closed and the soft input hidden, and the press counts as handled
                // either way.
                if (!mContainerView.getKeyboardView().processBackPress()) {
                    mKeyboardModel.handleClose();
                    mKeyboardModel.hideSoftInput(0, null);
                }
                return true;
            }
        }
        return false;
    }

    @Override
    public void setKeyboardView(KeyboardType type) {
        // Builds the container but does not show it; applyKeyboardContainerView or switchKeyboards
        // must follow for the new type to appear.
        mContainerView = mKeyboardContainerFactory.getKeyboardContainerView(type, this,
                                                                        mKeyboardViewManager.getWidth(),
                                                                        mKeyboardViewManager.getHeight());
    }

    @Override
    public void setShifted(boolean shifted) {
        Log.d(LOG_TAG, "Set keyboard shifted: " + shifted);
        // Like the other shift and label methods, this needs a current container view.
        mContainerView.getKeyboard().setShifted(shifted);
    }

    @Override
    public void setViewShifted(boolean shifted) {
        Log.d(LOG_TAG, "Set view shifted: " + shifted);
        mContainerView.getKeyboardView().processShiftStateChange(shifted);
    }

    @Override
    public boolean isViewShifted() {
        return mContainerView.getKeyboardView().isViewShifted();
    }

    @Override
    public void switchKeyboards() {
        mKeyboardViewManager.switchKeyboardContainerView(mContainerView);
    }

    @Override
    public void doKeyboardClosing() {
        if(mContainerView != null){
            mContainerView.getKeyboardView().closeKeyboardView();
        }

    }

    @Override
    public void applyKeyboardContainerView() {
        mKeyboardViewManager.setKeyboardContainerView(mContainerView);
    }

    @Override
    public void updateEnterKeyLabel(Resources resources, EditorInfo ei) {
        // The current keyboard must be a LatinKeyboard or the cast throws; all keys are redrawn so
        // the new enter label shows.
        LatinKeyboard latinKeyboard = (LatinKeyboard) mContainerView.getKeyboard();
        latinKeyboard.setImeOptions(resources, ei);
        mContainerView.getKeyboardView().invalidateAllKeys();
    }

    @Override
    public void updateSpaceLabel(Context context) {
        // Same cast requirement as updateEnterKeyLabel.
        LatinKeyboard latinKeyboard = (LatinKeyboard) mContainerView.getKeyboard();
        latinKeyboard.updateSpaceLabel(context);
        mContainerView.getKeyboardView().invalidateAllKeys();
    }

    @Override
    public void setWindowToken(IBinder iBinder) {
        mKeyboardViewManager.setWindowToken(iBinder);
    }

    @Override
    public boolean handleUpdateSelection(int oldSelStart, int oldSelEnd,
                                         int newSelStart, int newSelEnd,
                                         int candidatesStart, int candidatesEnd,
                                         int composingLength) {
        // If the current selection in the text view changes, we should
        // clear whatever candidate text we have.
        boolean selectionMoved = composingLength > 0
                && (newSelStart != candidatesEnd || newSelEnd != candidatesEnd);
        // selectionMoved was taken from the raw editor offsets before the shift below; e.g.
        // candidatesEnd 10 with selection 10..10 gives false, and 8..10 gives true.
        ExtractEditText eet = mExtractEditText;
        ExtractedText extractedText = mExtractedText;
        if (eet != null && mKeyboardModel.isFullscreenMode() && extractedText != null) {
            // If we're not showing the extracted text, we don't
            // need to update the buffer.
            int off = extractedText.startOffset;
            eet.startInternalChanges();
            // Converts editor offsets to extract-editor offsets, then clamps them to its text;
            // e.g. startOffset 100 and newSelStart 95 give -5, clamped to 0.
            newSelStart -= off;
            newSelEnd -= off;

            int len = eet.getText().length();
            if (newSelStart < 0) {
                newSelStart = 0;
            } else if (newSelStart > len) {
                newSelStart = len;
            }
            if (newSelEnd < 0) {
                newSelEnd = 0;
            } else if (newSelEnd > len) {
                newSelEnd = len;
            }
            eet.setSelection(newSelStart, newSelEnd);
            eet.finishInternalChanges();
        }

        // True when text is composing and the selection is no longer a cursor at the end of the
        // candidate span, both in the editor's own offsets.
        return selectionMoved;
    }

    @Override
    public void onExtractedTextClicked(){
        if(mExtractEditText == null){
            return;
        }
    }

    @Override
    public void setExtractedText(ExtractedText text){
        // Without an extract editor the text is not cached, so handleUpdateSelection then skips
        // its fullscreen update.
        if(mExtractEditText != null){
            mExtractedText = text;
            mExtractEditText.setExtractedText(mExtractedText);
        }
    }

    /**
     * Clears the cached keyboard views so new ones are created on the next open.
     */
    @Override
    public void clearKeyboardViews(){
        mKeyboardContainerFactory.clearKeyboards();
    }

    private View onCreateInputView() {
        Log.d(LOG_TAG, "In: onCreateInputView()");
        return (View) mKeyboardContainerFactory.getKeyboardContainerView(KeyboardType.QWERTY, this,
                mKeyboardViewManager.getWidth(), mKeyboardViewManager.getHeight());
    }

    private void setInputView(View view) {
        Log.d(LOG_TAG, "In: setInputView()");
        mKeyboardViewManager.setKeyboardContainerView((IKeyboardContainerView) view);
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
        // Key events from the KeyboardView go straight to the model; the presenter keeps no key
        // state.
        mKeyboardModel.onKey(primaryCode, keyCodes);
    }

    @Override
    public void onPress(int primaryCode) {

    }

    @Override
    public void onRelease(int primaryCode) {

    }

    @Override
    public void onText(CharSequence text) {
        mKeyboardModel.onText(text);
    }

    @Override
    public void swipeLeft() {
        // Left and down swipes reach the model; right and up are ignored.
        mKeyboardModel.onSwipeLeft();
    }

    @Override
    public void swipeDown() {
        mKeyboardModel.onSwipeDown();
    }

    @Override
    public void swipeRight() {
        // No-op
    }

    @Override
    public void swipeUp() {
        // No-op
    }

    @Override
    public void setDragged(Point point) {
        mDraggedTopLeft = point;
    }
}

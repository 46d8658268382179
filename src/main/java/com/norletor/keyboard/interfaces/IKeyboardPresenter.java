/*
 * Declares the presenter for the keyboard. It takes a window token and drag positions, and it
 * shows, hides and switches keyboard views. It updates the labels of the space and enter keys, and
 * tracks shift state along with the container and extract views.
 */
package com.norletor.keyboard.interfaces;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.IBinder;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;

import com.norletor.keyboard.states.KeyboardType;
import com.norletor.keyboard.views.ExtractEditText;

public interface IKeyboardPresenter {
    void setWindowToken(IBinder token);

    /**
     * Takes the keyboard's top-left corner where a drag left it, as a Point, whereas
     * IDraggableKeyboardManager.setDragged takes separate x and y.
     */
    void setDragged(Point draggedTopLeft);

    void switchKeyboards();

    void showKeyboardView();

    void hideKeyboardView();

    void doKeyboardClosing();

    /**
     * Takes the same EditorInfo and restarting flag that an input method service's
     * onStartInputView receives.
     */
    void onStartInputView(EditorInfo editorInfo, boolean restarting);

    void updateSpaceLabel(Context context);

    void clearKeyboardViews();

    void updateEnterKeyLabel(Resources resources, EditorInfo editorInfo);

    /**
     * Takes the IKeyboardModel.onUpdateSelection parameters plus the length of the composing text.
     */
    boolean handleUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd, int composingLength);

    void createAndSetInputView();

    void applyKeyboardContainerView();

    boolean isContainerViewSet();

    void setViewShifted(boolean shifted);

    boolean isViewShifted();

    /**
     * Takes only the repeat count of the back press, not the KeyEvent itself.
     */
    boolean handleBack(int repeatCount);

    IKeyboardContainerView getContainerView();

    void setShifted(boolean shifted);
    
    /**
     * Chooses the keyboard view by KeyboardType, the same enum that
     * IKeyboardModel.getCurrentKeyboardType returns.
     */
    void setKeyboardView(KeyboardType type);

    void setExtractedText(ExtractedText extractedText);

    void onExtractedTextClicked();

    ExtractEditText getExtractEditText();
}

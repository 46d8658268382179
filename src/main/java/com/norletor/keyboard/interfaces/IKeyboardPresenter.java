package com.norletor.keyboard.interfaces;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.IBinder;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;

import com.norletor.keyboard.states.KeyboardType;
import com.norletor.keyboard.views.ExtractEditText;

/**
 * Controls the keyboard views: showing, hiding, switching and dragging them, key labels and
 * extracted text.
 */
public interface IKeyboardPresenter {
    void setWindowToken(IBinder token);

    /**
     * Takes the drag as a Point of deltas, whereas IDraggableKeyboardManager.setDragged takes
     * separate dx and dy.
     */
    void setDragged(Point keyboardDeltas);

    void switchKeyboards();

    void showKeyboardView();

    void hideKeyboardView();

    void doKeyboardClosing();

    void onStartInputView(EditorInfo editorInfo, boolean restarting);

    void updateSpaceLabel(Context context);

    void clearKeyboardViews();

    void updateEnterKeyLabel(Resources resources, EditorInfo editorInfo);

    /**
     * Takes the IKeyboardModel.onUpdateSelection parameters plus numResultsAdded.
     */
    boolean handleUpdateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd, int candidatesStart, int candidatesEnd, int numResultsAdded);

    void createAndSetInputView();

    void applyKeyboardContainerView();

    boolean isContainerViewSet();

    void setViewShifted(boolean b);

    boolean isViewShifted();

    boolean handleBack(int numResultsAdded);

    IKeyboardContainerView getContainerView();

    void setShifted(boolean b);
    
    void setKeyboardView(KeyboardType type);

    void setExtractedText(ExtractedText extractedText);

    void onExtractedTextClicked();

    ExtractEditText getExtractEditText();
}

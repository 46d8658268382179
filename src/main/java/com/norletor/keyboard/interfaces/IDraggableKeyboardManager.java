package com.norletor.keyboard.interfaces;

import android.os.IBinder;

public interface IDraggableKeyboardManager {

    void setWindowToken(IBinder windowToken);

    int getWidth();

    int getHeight();

    void showKeyboardView();

    /**
     * Overload that places the keyboard at the given layout X and Y parameters.
     */
    void showKeyboardView(int layoutXParam, int layoutYParam);

    void startKeyboardViewMove();

    void registerPresenter(IKeyboardPresenter presenter);

    int getContainerWidth();

    int getContainerHeight();

    boolean isKeyboardVisible();

    /**
     * Takes dx and dy as deltas, unlike IDragListener.onMove, which gets absolute coordinates.
     */
    void setDragged(int dx, int dy);

    void setKeyboardContainerView(IKeyboardContainerView containerView);

    void switchKeyboardContainerView(IKeyboardContainerView containerView);

    void hideKeyboardView();

    IKeyboardSubTypeManager getSubtypeManager();

    void registerSubtypeManager(IKeyboardSubTypeManager subtypeManager);
}

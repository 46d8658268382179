/*
 * Declares a manager that shows, hides and moves a keyboard container view for a window token, and
 * reports its size and whether it is visible. A presenter and a subtype manager are registered
 * with it, and the container view can be set or switched.
 */
package com.norletor.keyboard.interfaces;

import android.os.IBinder;

public interface IDraggableKeyboardManager {

    void setWindowToken(IBinder windowToken);

    int getWidth();

    int getHeight();

    void showKeyboardView();

    /**
     * Overload that takes the x and y layout params at which to show the view.
     */
    void showKeyboardView(int layoutXParam, int layoutYParam);

    void startKeyboardViewMove();

    void registerPresenter(IKeyboardPresenter presenter);

    int getContainerWidth();

    int getContainerHeight();

    boolean isKeyboardVisible();

    /**
     * Takes the top-left corner where a drag left the keyboard, as IDragListener.onMove does.
     */
    void setDragged(int x, int y);

    void setKeyboardContainerView(IKeyboardContainerView containerView);

    void switchKeyboardContainerView(IKeyboardContainerView containerView);

    void hideKeyboardView();

    IKeyboardSubTypeManager getSubtypeManager();

    void registerSubtypeManager(IKeyboardSubTypeManager subtypeManager);
}

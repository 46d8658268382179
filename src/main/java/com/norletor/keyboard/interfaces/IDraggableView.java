package com.norletor.keyboard.interfaces;

public interface IDraggableView {

    /**
     * The view reports its drag movements to this listener.
     */
    void registerDragListener(IDragListener dragListener);

    void unregisterDragListener();

    void registerKeyboardManager(IDraggableKeyboardManager parent);

    /**
     * Opacity is passed together with the size.
     */
    void setLayout(int width, int height, float opacity);
}

package com.norletor.keyboard.interfaces;

public interface IDraggableView {

    /**
     * The view reports its drag movements to this listener.
     */
    void registerDragListener(IDragListener dragListener);

    void unregisterDragListener();

    void registerKeyboardManager(IDraggableKeyboardManager parent);

    /**
     * The display density is passed together with the size, to scale paddings and margins.
     */
    void setLayout(int width, int height, float scalingFactor);
}

/*
 * Callbacks for a drag: each new top-left position, then the end of the drag.
 */
package com.norletor.keyboard.interfaces;

public interface IDragListener {

    void onMove(int newUpperLeftX, int newUpperLeftY);

    void onDragFinished();
}

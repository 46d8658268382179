/*
 * Keeps one FrameLayout as the keyboard window and one set of layout params whose x and y are the
 * window's top-left corner. A container view is swapped into the frame, sized from the screen and
 * placed at the same x and y. The frame is added to or removed from the screen through the display
 * manager, and mVisible records which of the two was done last. During a drag the container
 * reports moves to onMove, which stores the position and updates the window only while it is
 * shown. Input method windows need a token, so setWindowToken must come before the first show.
 */
package com.norletor.keyboard.managers;

import android.content.Context;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.IBinder;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;

import com.norletor.keyboard.interfaces.IDisplayManager;
import com.norletor.keyboard.interfaces.IDragListener;
import com.norletor.keyboard.interfaces.IDraggableKeyboardManager;
import com.norletor.keyboard.interfaces.IDraggableView;
import com.norletor.keyboard.interfaces.IKeyboardContainerView;
import com.norletor.keyboard.interfaces.IKeyboardPresenter;
import com.norletor.keyboard.interfaces.IKeyboardSubTypeManager;

/**
 * Owns the floating keyboard window: a FrameLayout holding the current container, added to the
 * screen as an input method window at its top-left x and y, and moved while it is dragged.
 */
public class DraggableKeyboardManager implements IDraggableKeyboardManager, IDragListener {
    private final IDisplayManager mDisplayManager;
    private final FrameLayout mWindowView;
    private final WindowManager.LayoutParams mLayoutParams;
    private IKeyboardContainerView mContainerView;
    private IKeyboardPresenter mPresenter;
    private IKeyboardSubTypeManager mSubtypeManager;
    private boolean mVisible;

    public DraggableKeyboardManager(IDisplayManager displayManager, Context context) {
        mDisplayManager = displayManager;
        mWindowView = new FrameLayout(context);
        // WRAP_CONTENT lets the window follow the container's size, FLAG_NOT_FOCUSABLE leaves
        // input focus with the app being typed into, and FLAG_NOT_TOUCH_MODAL lets touches outside
        // the window reach the windows behind it.
        mLayoutParams = new WindowManager.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.TYPE_INPUT_METHOD,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        // With TOP and LEFT gravity, x and y are offsets from the screen's top-left corner, which
        // is why onMove takes upper-left coordinates.
        mLayoutParams.gravity = Gravity.TOP | Gravity.LEFT;
    }

    @Override
    public void setWindowToken(IBinder windowToken) {
        mLayoutParams.token = windowToken;
    }

    /**
     * The screen width less the padding the container adds around the keyboard.
     */
    @Override
    public int getWidth() {
        // Padding is 25 dp rounded to pixels: a 1080 px screen at density 2.625 gives 65.625,
        // rounded to 66, so the width is 1014.
        return (int) mDisplayManager.getScreenWidth(DisplayManager.Format.PX)
                - Math.round(25 * mDisplayManager.getDisplayDensity());
    }

    @Override
    public int getHeight() {
        // Half the screen height in pixels, truncated: 1921 px gives 960.
        return (int) (mDisplayManager.getScreenHeight(DisplayManager.Format.PX) / 2);
    }

    @Override
    public void showKeyboardView() {
        // WindowManager refuses a view that is already added, so the flag keeps repeated show
        // calls from adding the frame twice.
        if (!mVisible) {
            mDisplayManager.addView(mWindowView, mLayoutParams);
            mVisible = true;
        }
    }

    @Override
    public void showKeyboardView(int layoutXParam, int layoutYParam) {
        // The position is stored before showing, so the window appears at the new place instead of
        // moving after it appears.
        onMove(layoutXParam, layoutYParam);
        // The container is given the same coordinates so its own position matches the window's.
        if (mContainerView != null) {
            mContainerView.updatePosition(layoutXParam, layoutYParam);
        }
        showKeyboardView();
    }

    /**
     * The container must implement IDraggableView; from here it reports moves to onMove and the
     * end of the drag to onDragFinished, which unregisters this listener.
     */
    @Override
    public void startKeyboardViewMove() {
        ((IDraggableView) mContainerView).registerDragListener(this);
    }

    @Override
    public void onMove(int newUpperLeftX, int newUpperLeftY) {
        mLayoutParams.x = newUpperLeftX;
        mLayoutParams.y = newUpperLeftY;
        // While hidden, the stored x and y are applied by the next addView in showKeyboardView.
        if (mVisible) {
            mDisplayManager.updateViewLayout(mWindowView, mLayoutParams);
        }
    }

    @Override
    public void onDragFinished() {
        ((IDraggableView) mContainerView).unregisterDragListener();
    }

    @Override
    public void registerPresenter(IKeyboardPresenter presenter) {
        mPresenter = presenter;
    }

    @Override
    public int getContainerWidth() {
        // 0 until a container has been set.
        return mContainerView == null ? 0 : mContainerView.getContainerWidth();
    }

    @Override
    public int getContainerHeight() {
        return mContainerView == null ? 0 : mContainerView.getContainerHeight();
    }

    @Override
    public boolean isKeyboardVisible() {
        return mVisible;
    }

    @Override
    public void setDragged(int x, int y) {
        // A presenter must be registered first; the coordinates are passed on unchanged as a
        // Point.
        mPresenter.setDragged(new Point(x, y));
    }

    /**
     * Puts the container into the window in place of the previous one, sized to the keyboard,
     * at the window's current position.
     */
    @Override
    public void setKeyboardContainerView(IKeyboardContainerView containerView) {
        mContainerView = containerView;
        // The frame holds at most one container, so the previous one is removed before the new one
        // is added; the container must also be a View and an IDraggableView.
        mWindowView.removeAllViews();
        mWindowView.addView((View) containerView);
        ((IDraggableView) containerView).setLayout(getWidth(), getHeight(), mDisplayManager.getDisplayDensity());
        // The new container gets the window's current x and y, so swapping containers does not
        // move the keyboard.
        containerView.updatePosition(mLayoutParams.x, mLayoutParams.y);
    }

    @Override
    public void switchKeyboardContainerView(IKeyboardContainerView containerView) {
        setKeyboardContainerView(containerView);
    }

    @Override
    public void hideKeyboardView() {
        // The flag keeps removeView from being called for a frame that is not on the screen.
        if (mVisible) {
            mDisplayManager.removeView(mWindowView);
            mVisible = false;
        }
    }

    @Override
    public IKeyboardSubTypeManager getSubtypeManager() {
        return mSubtypeManager;
    }

    @Override
    public void registerSubtypeManager(IKeyboardSubTypeManager subtypeManager) {
        mSubtypeManager = subtypeManager;
    }
}

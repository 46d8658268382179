/*
 * Reads screen size, density, orientation and dimensions from the context's resources on every
 * call, so the values follow configuration changes such as rotation. View add, update and remove
 * calls go straight to the WindowManager given at construction.
 */
package com.norletor.keyboard.managers;

import android.content.Context;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.norletor.keyboard.interfaces.IDisplayManager;

/**
 * Screen metrics in pixels or dp, and the window operations on views, through the WindowManager.
 */
public class DisplayManager implements IDisplayManager {
    public enum Format { PX, DP }

    private final WindowManager mWindowManager;
    private final Context mContext;

    public DisplayManager(WindowManager windowManager, Context context) {
        mWindowManager = windowManager;
        mContext = context;
    }

    private DisplayMetrics getMetrics() {
        return mContext.getResources().getDisplayMetrics();
    }

    @Override
    public int getOffset(int resId) {
        // getDimensionPixelSize rounds to whole pixels, and any nonzero size gives at least one
        // pixel.
        return mContext.getResources().getDimensionPixelSize(resId);
    }

    @Override
    public float dpToPx(float dp) {
        // The result is not rounded: 8 dp at density 2.75 gives 22.0 px.
        return dp * getDisplayDensity();
    }

    @Override
    public float getScreenHeight(Format dimensionType) {
        float px = getMetrics().heightPixels;
        // Any format other than DP, null included, gives pixels; 1920 px at density 3.0 gives 640
        // dp.
        return dimensionType == Format.DP ? px / getDisplayDensity() : px;
    }

    @Override
    public float getScreenWidth(Format dimensionType) {
        float px = getMetrics().widthPixels;
        return dimensionType == Format.DP ? px / getDisplayDensity() : px;
    }

    @Override
    public float getDisplayDensity() {
        return getMetrics().density;
    }

    @Override
    public int getResourceIdForStatusBar() {
        // getIdentifier returns 0 when the platform has no such dimension, which becomes -1 here
        // so callers can test for it.
        int resId = mContext.getResources().getIdentifier("status_bar_height", "dimen", "android");
        return resId > 0 ? resId : -1;
    }

    @Override
    public int getOrientation() {
        // One of the Configuration ORIENTATION constants, such as portrait or landscape.
        return mContext.getResources().getConfiguration().orientation;
    }

    @Override
    public void addView(View view, ViewGroup.LayoutParams layoutParams) {
        mWindowManager.addView(view, layoutParams);
    }

    @Override
    public void updateViewLayout(View view, ViewGroup.LayoutParams layoutParams) {
        mWindowManager.updateViewLayout(view, layoutParams);
    }

    @Override
    public void removeView(View view) {
        mWindowManager.removeView(view);
    }
}

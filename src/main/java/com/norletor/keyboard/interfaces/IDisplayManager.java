/*
 * Declares display queries, such as sizes in a chosen DisplayManager.Format, density and
 * dp-to-pixel conversion, along with adding, updating and removing views with layout parameters.
 */
package com.norletor.keyboard.interfaces;

import android.view.View;
import android.view.ViewGroup;

import com.norletor.keyboard.managers.DisplayManager;

public interface IDisplayManager {
    int getOffset(int resId);
    float dpToPx(float dp);
    float getScreenHeight(DisplayManager.Format dimensionType);
    float getScreenWidth(DisplayManager.Format dimensionType);
    float getDisplayDensity();
    int getResourceIdForStatusBar();
    int getOrientation();
    void addView(View view, ViewGroup.LayoutParams layoutParams);
    void updateViewLayout(View view, ViewGroup.LayoutParams layoutParams);
    void removeView(View view);
}

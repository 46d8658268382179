package com.norletor.keyboard.keyboards;

import android.content.res.Resources;
import android.view.inputmethod.EditorInfo;

/**
 * Keeps the resources and the editor info of the input that started last, for the keyboards
 * built while it lasts.
 */
public class InputEditorInfoSettingsMemento {
    private static Resources sResources;
    private static EditorInfo sEditorInfo;

    public static void setResources(Resources resources) {
        sResources = resources;
    }

    public static void assignEditorInfo(EditorInfo editorInfo) {
        sEditorInfo = editorInfo;
    }

    public static Resources getResources() {
        return sResources;
    }

    public static EditorInfo getEditorInfo() {
        return sEditorInfo;
    }
}

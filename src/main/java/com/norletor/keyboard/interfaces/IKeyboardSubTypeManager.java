package com.norletor.keyboard.interfaces;

import android.content.Context;

import com.norletor.keyboard.managers.KeyboardSubTypeManager;

import java.util.List;

public interface IKeyboardSubTypeManager {
    void setLanguageChangeListener(KeyboardSubTypeManager.SubtypeChangeListener listener);

    List<String> getAvailableLanguages();

    int getKeyboardLayoutResIdFromSubtypeExtras(Context context);

    void changeLanguage();

    boolean changeLanguageEnabled();

    /**
     * Overload that changes to the language at the given index of the available languages; the
     * no-argument form changes to the next one.
     */
    void changeLanguage(int index);
}

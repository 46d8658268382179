package com.norletor.keyboard.interfaces;

import android.content.Context;

import com.norletor.keyboard.managers.KeyboardSubTypeManager;

import java.util.List;

public interface IKeyboardSubTypeManager {
    void setLanguageChangeListener(KeyboardSubTypeManager.SubtypeChangeListener listener);

    List<String> getAvailableLanguages();

    int getKeyboardLayoutResIdFromSybtypeExtras(Context context);

    void changeLanguage();

    boolean changeLanguageEnabled();

    /**
     * Overload that takes how many times to change language; the no-argument form takes no count.
     */
    void changeLanguage(int numberOfTimesToChange);
}

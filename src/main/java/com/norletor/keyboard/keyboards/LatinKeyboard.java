/*
 * Finds the enter and space keys of an XML layout by their first key code and rewrites both as
 * text labels without icons. The space label is the localized name of the current input method
 * subtype, looked up through KeyboardSubTypeManager. The enter label comes from the EditorInfo
 * held in InputEditorInfoSettingsMemento when the keyboard is built, and again from any EditorInfo
 * a caller passes to setImeOptions later. The keyboard type is only stored and returned.
 */
package com.norletor.keyboard.keyboards;

import android.content.Context;
import android.content.res.Resources;
import android.inputmethodservice.Keyboard;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import com.norletor.keyboard.R;
import com.norletor.keyboard.interfaces.ITypedKeyboard;
import com.norletor.keyboard.managers.KeyboardSubTypeManager;
import com.norletor.keyboard.states.KeyboardType;

/**
 * A keyboard layout whose enter key shows the editor's action and whose space key shows the
 * current language, from the time it is built. Layouts without an enter or space key leave those
 * labels alone.
 */
public class LatinKeyboard extends Keyboard implements ITypedKeyboard {
    private Key mEnterKey;
    private Key mSpaceKey;
    private KeyboardType mKeyboardType;

    public LatinKeyboard(Context context, int xmlLayoutResId, int width, int height) {
        super(context, xmlLayoutResId, 0, width, height);
        // Only codes[0] is compared, and if a layout has several keys with code 10 or 32, the last
        // one found is kept.
        for (Key key : getKeys()) {
            if (key.codes[0] == 10) {
                mEnterKey = key;
            } else if (key.codes[0] == 32) {
                mSpaceKey = key;
            }
        }
        // The space label reflects the subtype at construction time; a later subtype change needs
        // another call to updateSpaceLabel.
        updateSpaceLabel(context);
        // The memento's resources are used with its editor info, so they must be set before any
        // keyboard is built once an editor info exists, or getText below throws.
        if (InputEditorInfoSettingsMemento.getEditorInfo() != null) {
            setImeOptions(InputEditorInfoSettingsMemento.getResources(), InputEditorInfoSettingsMemento.getEditorInfo());
        }
    }

    public void setImeOptions(Resources resources, EditorInfo editorInfo) {
        if (mEnterKey == null) {
            return;
        }
        int label;
        // IME_MASK_ACTION keeps only the action bits, so flags stored in the same field do not
        // affect the match; IME_ACTION_SEARCH with a flag still gets the search label, and NONE,
        // UNSPECIFIED and PREVIOUS fall to the return label.
        switch (editorInfo.imeOptions & EditorInfo.IME_MASK_ACTION) {
            case EditorInfo.IME_ACTION_GO:
                label = R.string.label_go_key;
                break;
            case EditorInfo.IME_ACTION_NEXT:
                label = R.string.label_next_key;
                break;
            case EditorInfo.IME_ACTION_SEARCH:
                label = R.string.label_search_key;
                break;
            case EditorInfo.IME_ACTION_SEND:
                label = R.string.label_send_key;
                break;
            case EditorInfo.IME_ACTION_DONE:
                label = R.string.label_done_key;
                break;
            default:
                label = R.string.label_return_key;
        }
        mEnterKey.icon = null;
        mEnterKey.label = resources.getText(label);
    }

    /**
     * Captions the space key with the current subtype's language, as the language dialog does.
     */
    public void updateSpaceLabel(Context context) {
        InputMethodSubtype subtype = KeyboardSubTypeManager.getCurrentInputMethodSubtype(
                (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE));
        // When no subtype is found, the space key keeps the label or icon from its layout.
        if (mSpaceKey == null || subtype == null) {
            return;
        }
        mSpaceKey.icon = null;
        mSpaceKey.label = KeyboardSubTypeManager.getLocalizedName(context, subtype);
    }

    @Override
    public KeyboardType getKeyboardType() {
        return mKeyboardType;
    }

    @Override
    public void setKeyboardType(KeyboardType keyboardType) {
        mKeyboardType = keyboardType;
    }
}

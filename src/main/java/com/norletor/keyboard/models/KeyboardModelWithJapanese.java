/*
 * When the selected language contains "ja", typed Latin letters are kept in a ComposingText and
 * run through the hiragana, full-width katakana and half-width katakana romaji converters. The
 * OpenWnn engine then predicts from that text, and its candidates become the suggestion list; any
 * other language falls through to the Hangul parent. Letters extend the reading, while other
 * characters, switching to symbols and commitTyped flush it. The ComposingText, the mComposing
 * builder and the suggestions list are shared state that clearSuggestion resets together, and
 * every commit path here ends in it.
 */
package com.norletor.keyboard.models;

import android.content.Context;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;

import com.norletor.keyboard.interfaces.IDisplayManager;
import com.norletor.keyboard.interfaces.IInputConnectionManager;
import com.norletor.keyboard.interfaces.IInputMethodServiceManager;
import com.norletor.keyboard.interfaces.IKeyboardSubTypeManager;
import com.norletor.keyboard.interfaces.ISystemTimeManager;
import com.norletor.keyboard.japanese.ComposingText;
import com.norletor.keyboard.japanese.JAJP.OpenWnnEngineJAJP;
import com.norletor.keyboard.japanese.JAJP.Romkan;
import com.norletor.keyboard.japanese.JAJP.RomkanFullKatakana;
import com.norletor.keyboard.japanese.JAJP.RomkanHalfKatakana;
import com.norletor.keyboard.japanese.StrSegment;
import com.norletor.keyboard.japanese.WnnWord;
import com.norletor.keyboard.states.KeyboardType;

import java.util.ArrayList;
import java.util.List;

public class KeyboardModelWithJapanese extends KeyboardModelWithHangul{

    /**
     * Refilled by updateJpCandidates on each change and handed to the input connection by
     * reference; clearSuggestion empties it and pushes the empty list.
     */
    private List<String> suggestions = new ArrayList<>();
    private ComposingText mComposingText = new ComposingText();
    /**
     * Engine backed by a writable dictionary file in the app's private data directory; it is
     * configured and initialised once in the constructor.
     */
    private OpenWnnEngineJAJP mConverter = new OpenWnnEngineJAJP("/data/data/com.norletor.keyboard/" +
            "writableJAJP.dic" );
    /**
     * Holds the engine's first candidate from the last prediction; a prediction with no candidates
     * leaves the previous value in place.
     */
    private String firstSuggestion;
    private Romkan mPreConverterHiragana;
    private RomkanFullKatakana mPreConverterFullKatakana;
    private RomkanHalfKatakana mPreConverterHalfKatakana;

    public KeyboardModelWithJapanese(Context context,
                                     IInputMethodServiceManager ime,
                                     IInputConnectionManager inputConnectionHandler,
                                     StringBuilder composing, ISystemTimeManager systemTimeManager,
                                     IDisplayManager displayWrapper,
                                     IKeyboardSubTypeManager subtypeManager){
        super(context, ime, inputConnectionHandler, composing, systemTimeManager, displayWrapper,
                subtypeManager);
        // Engine setup runs once per model, before handleCharacter can reach predict.
        mConverter.setKeyboardType(2);
        mConverter.init();
        mPreConverterHiragana = new Romkan();
        mPreConverterFullKatakana = new RomkanFullKatakana();
        mPreConverterHalfKatakana = new RomkanHalfKatakana();
    }

    private void appendStrSegment(StrSegment segment) {
        // Letters beyond 30 segments in layer 1 are dropped from the reading, while
        // handleCharacter still appends them to mComposing and reruns prediction.
        int MAX_COMPOSING_LENGTH = 30;
        if (mComposingText.size(1) < MAX_COMPOSING_LENGTH) {
            mComposingText.insertStrSegment(0, 1, segment);
        }
    }

    private boolean isJapanese(){
        // Substring match, so any language tag containing "ja" counts.
        return getSelectedLanguage().contains("ja");
    }

    @Override
    public void commitTyped() {
        if(isJapanese()){
            // Commits the same layer-1 text that handleCharacter shows as composing text.
            String tobeSent = mComposingText.toString(1);
            mInputConnectionManager.commitText(tobeSent, 1);
            clearSuggestion();
        } else {
            super.commitTyped();
        }
    }

    @Override
    public void commitSuggestion(String suggestion) {
        // Commits the chosen text in any language and drops the pending reading without committing
        // it.
        mInputConnectionManager.commitText(suggestion, 1);
        clearSuggestion();
    }

    protected void clearSuggestion(){
        mComposingText.clear();
        // Clears the raw letters appended in handleCharacter along with the segmented reading.
        mComposing.setLength(0);
        suggestions.clear();
        mInputConnectionManager.setSuggestions(suggestions);
    }

    @Override
    protected void finishInput(){
        if(isJapanese()) {
            clearSuggestion();
        } else {
            super.finishInput();
        }
    }

    @Override
    public void hideWindow() {
        super.hideWindow();
        // The composing text is cleared even when no input view had started, which the base
        // class leaves as it was.
        mComposingText.clear();
    }

    private void handleJapanese(int primaryCode){
        appendStrSegment(new StrSegment(String.valueOf((char) primaryCode)));
        updateJpCandidates();
    }

    private void updateJpCandidates(){
        // All three converters rewrite the same composing text in turn before prediction reads it.
        mPreConverterHiragana.convert(mComposingText);
        mPreConverterFullKatakana.convert(mComposingText);
        mPreConverterHalfKatakana.convert(mComposingText);
        mConverter.predict(mComposingText,0 , -1);
        suggestions.clear();
        WnnWord w;
        boolean isFirst = true;
        // Drains the engine until it returns null; e.g. candidates A, B, C give suggestions [A, B,
        // C] and firstSuggestion A.
        do {
            w = mConverter.getNextCandidate();
            if(w != null) {
                suggestions.add(w.candidate);
                if(isFirst) {
                    this.firstSuggestion = w.candidate;
                    isFirst = false;
                }
            }
        } while(w != null);
    }

    @Override
    protected void handleCharacter(int primaryCode, int[] keyCodes){
        if(isJapanese()) {
            // Only letters typed with prediction on join the composing text. Any other character
            // commits the pending reading first, then itself.
            if (isAlphabet(primaryCode) && mPredictionOn) {
                handleJapanese(primaryCode);
                // mComposing collects the raw letters alongside the segmented reading.
                mComposing.append((char) primaryCode);
                mInputConnectionManager.setComposingText(mComposingText.toString(1), 1);
                updateShiftKeyState(mInputEditorInfo);
                if (mPredictionOn) {
                    mInputConnectionManager.setSuggestions(suggestions);
                }
            } else {
                // An empty reading commits nothing first, so a lone punctuation mark goes straight
                // through.
                if (mComposingText.size(1) > 0) {
                    commitTyped();
                }
                mInputConnectionManager.commitText(String.valueOf((char) primaryCode), 1);
            }
        } else {
            super.handleCharacter(primaryCode, keyCodes);
        }
    }

    @Override
    protected void handleBackspace(){
        if(isJapanese()) {
            if(mPredictionOn){
                // With two or more segments one is deleted from layer 1 and predictions are
                // redone; with exactly one the whole reading goes; with none the backspace goes to
                // the editor as a DEL key event.
                if(mComposingText.size(1) > 1) {
                    mComposingText.delete(1, false);
                    mInputConnectionManager.setComposingText(mComposingText.toString(1), 1);
                    updateJpCandidates();
                    mInputConnectionManager.setSuggestions(suggestions);
                } else {
                    if (mComposingText.size(1) > 0) {
                        mComposingText.clear();
                        mInputConnectionManager.commitText("",
                                0); //to remove the composing text
                        clearSuggestion();
                        mInputConnectionManager.setSuggestions(suggestions);
                    } else {
                        keyDownUp(KeyEvent.KEYCODE_DEL);
                    }
                }
            } else {
                super.handleBackspace();
            }
        } else {
            super.handleBackspace();
        }
    }

    @Override
    protected boolean usePrediction() {
        // Parsed as (isJapanese() || super.usePrediction()) ? !isPassword() : false, so password
        // fields never get prediction, and Japanese gets it even when the parent would not.
        return   isJapanese() || super.usePrediction() ? !isPassword() : false;
    }

    protected boolean isPassword(){
        // The text, visible and web password variations match.
        int variation = mInputEditorInfo.inputType & EditorInfo.TYPE_MASK_VARIATION;
        boolean isPassword = false;
        switch(variation) {
            case InputType.TYPE_TEXT_VARIATION_PASSWORD:
                isPassword = true;
                break;
            case InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD:
                isPassword = true;
                break;
            case InputType.TYPE_TEXT_VARIATION_WEB_PASSWORD:
                isPassword = true;
                break;
        }
        return isPassword;
    }

    @Override
    protected void sendKey(int keyCode) {
        // Drops only the space key (code 32) in Japanese mode after a word was committed by a
        // separator; every other key, and any key in other languages, reaches the parent.
        boolean isJapaneseAndWord = isJapanese() && wordCommittedBySeparator && keyCode == 32;
        if(!isJapaneseAndWord)
            super.sendKey(keyCode);
    }

    @Override
    protected void subtypeChanged(){
        super.subtypeChanged();
        if(isJapanese()){
            // Runs after the parent so Japanese overrides its choice: prediction is on only for
            // the QWERTY keyboard in a non-password field.
            mPredictionOn =  mCurKeyboard == KeyboardType.QWERTY?usePrediction():false;
        }

    }

    @Override
    protected void switchKeyboardTo(KeyboardType keyboardType){
        if(isJapanese() && keyboardType == KeyboardType.SYMBOLS){
            // The reading is committed before leaving for symbols, so it is not left composing
            // while symbols are typed.
            commitTyped();
        }
        super.switchKeyboardTo(keyboardType);
    }

}

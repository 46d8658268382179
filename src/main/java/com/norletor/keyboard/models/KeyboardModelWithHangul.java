/*
 * Extends KeyboardModel so that, while the current subtype's locale contains "ko", letters go
 * through a KoreanAutomata instance that composes Hangul letters; other locales keep the base
 * behaviour. The automaton returns a bit set for each letter. Its flags decide whether the last
 * character of the shared mComposing buffer is replaced or extended with the complete or
 * composition string before the buffer is sent as composing text. Non-letters commit the buffer
 * and reset the automaton. In Hangul mode the shift key alternates the QWERTY and HANGUL_SHIFTED
 * layouts, and a subtype change or close leaves HANGUL_SHIFTED for QWERTY.
 */
package com.norletor.keyboard.models;

import android.content.Context;
import android.util.Log;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import com.norletor.keyboard.hangul.KoreanAutomata;
import com.norletor.keyboard.interfaces.IDisplayManager;
import com.norletor.keyboard.interfaces.IInputConnectionManager;
import com.norletor.keyboard.interfaces.IInputMethodServiceManager;
import com.norletor.keyboard.interfaces.IKeyboardSubTypeManager;
import com.norletor.keyboard.interfaces.ISystemTimeManager;
import com.norletor.keyboard.managers.KeyboardSubTypeManager;
import com.norletor.keyboard.states.KeyboardType;
import com.norletor.keyboard.states.ShiftState;

public class KeyboardModelWithHangul extends KeyboardModel {
	/**
	 * Holds the letters in progress across key presses; finishInput resets it without new input.
	 */
	private KoreanAutomata kauto = new KoreanAutomata();

	public KeyboardModelWithHangul(Context context,
			IInputMethodServiceManager inputMethodServiceManager,
			IInputConnectionManager inputConnectionManager,
			StringBuilder composing, ISystemTimeManager systemTimeManager,
			IDisplayManager displayManager, IKeyboardSubTypeManager keyboardSubTypeManager) {
		super(context, inputMethodServiceManager, inputConnectionManager, composing,
				systemTimeManager, displayManager, keyboardSubTypeManager);
	}

	@Override
	public void commitTyped() {
		// Both commit with cursor position 1, which leaves the cursor after the committed text.
		if (mComposing.length() > 0) {
			if (isHangul()) {
				mInputConnectionManager.commitText(mComposing, 1);
			} else {
				mInputConnectionManager.commitText(mComposing, 1);
			}
			mComposing.setLength(0);
		}
	}

	@Override
	protected void subtypeChanged() {
		// Prediction is turned off and the shifted Hangul layout is left before the base class
		// handles the new subtype.
		mPredictionOn = false;
		if(mCurKeyboard == KeyboardType.HANGUL_SHIFTED) {
			switchKeyboardTo(KeyboardType.QWERTY);
		}
		super.subtypeChanged();
	}

	/**
	 * This is where we handle the backspace for Hangul letters
	 * In the case where there is still some Hangul letter
	 * to keep on editing, we use the KoreanAutomata() class
	 * to determine what characters we should backspace
	 */
	@Override
	protected void handleBackspace() {
		Log.d("KeyboardModelWithHG","handleBackspace in numeric keyboard");
		// A composition-update result with a non-empty string rewrites only the last character of
		// mComposing; an empty string or any other result falls through to the base backspace. For
		// a buffer of length 3, the character at index 2 is replaced.
		if (isHangul()) {
			// A return of -1 means the automaton failed. UPDATE_COMPOSITION means a shortened
			// composition string is available.
			int ret = kauto.doBackSpace();
			// Error?
			if (ret == -1) {
				Log.v("KeyboardModelWithHG", "handleBackspace() - calling doBackSpace() failed.");
				Log.v("KeyboardModelWithHG", "  mState = " + kauto.getState());
				// These early returns skip the base method, so the shift key state is updated here
				// instead.
				updateShiftKeyState(mInputEditorInfo);
				return;
			}
			if ((ret & KoreanAutomata.UPDATE_COMPOSITION) != 0) {
				// get composition string
				if (!"".equals(kauto.getCompositionString())) {
					if (mComposing.length() > 0) {
						mComposing.replace(mComposing.length() - 1,
								mComposing.length(),
								kauto.getCompositionString());
						mInputConnectionManager.getCurrentInputConnection().setComposingText(mComposing, 1);
					}
					updateShiftKeyState(mInputEditorInfo);
					return;
				}
			}
		}

		super.handleBackspace();
    }

	@Override
	protected void handleShift() {
		// Without a container view, neither the base toggle nor the layout switch runs.
		if(!mKeyboardPresenter.isContainerViewSet()) {
			return;
		}
		super.handleShift();
		// After the base toggle, QWERTY moves to HANGUL_SHIFTED carrying the shift state, and
		// HANGUL_SHIFTED releases caps and returns to unshifted QWERTY, so in Hangul the key
		// alternates layouts.
		if (isHangul()) {
			if (mCurKeyboard == KeyboardType.QWERTY) {
				if (isHangul()) {
					switchKeyboardTo(KeyboardType.HANGUL_SHIFTED);
					mKeyboardPresenter.setShifted(ShiftState.isShifted());
				}
				mKeyboardPresenter.setViewShifted(ShiftState.isShifted());
			} else if (mCurKeyboard == KeyboardType.HANGUL_SHIFTED) {
				ShiftState.releaseCaps();
				mKeyboardPresenter.setViewShifted(false);
				switchKeyboardTo(KeyboardType.QWERTY);
				mKeyboardPresenter.setShifted(false);
			}
		}
	}

	private boolean isHangul() {
		// A substring test, so "ko_KR" and "ko" both match; a missing subtype gives "" and
		// therefore false.
		return getSelectedLanguage().contains("ko");
	}

	protected String getSelectedLanguage() {
		// Each call queries the subtype anew through the shared static helper, so the result
		// follows switches made by KeyboardSubTypeManager.
		InputMethodManager imm = (InputMethodManager) mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
		InputMethodSubtype ims = KeyboardSubTypeManager.getCurrentInputMethodSubtype(imm);
		try {
			return ims.getLocale();
		} catch (NullPointerException npe) {
			Log.e("KeyboardModelWithHG", "NullPointerException: InputMethodSubtype is null");
		}
		return "";
	}
	/**
	 * When a key is pressed in Hangul mode, mComposing is updated with the
	 * result of KoreanAutomata() to determine which letter we should inject.
	 */
	@Override
	protected void handleCharacter(int primaryCode, int[] keyCodes) {
		if (!isHangul()) {
			super.handleCharacter(primaryCode, keyCodes);
			return;
		}

		// Upper-casing happens only while the view is shown and shifted.
		if (isInputViewShown() && mKeyboardPresenter.isViewShifted()) {
            primaryCode = Character.toUpperCase(primaryCode);
        }
        if (isAlphabet(primaryCode) && mPredictionOn && !isHangul()) {
			mComposing.append((char) primaryCode);
			mInputConnectionManager.setComposingText(mComposing, 1);
			updateShiftKeyState(mInputEditorInfo);
		} else if(isHangul()) {
			if (isAlphabet(primaryCode)) {
				// A failed letter below leaves Korean mode, so each letter first switches back in.
				if(!kauto.isKoreanMode()) {
					kauto.toggleMode();
				}
			    int ret = kauto.doAutomata((char)primaryCode, ShiftState.isShifted() ? 3 : 0);
			    Log.v("KeyboardModelWithHG", "  ret = ["+ret+"]");

			    // Error?
			    if (ret < 0) {
					// On failure the automaton leaves Korean mode, and no automaton string is
					// added to mComposing here.
					if (kauto.isKoreanMode()) {
						kauto.toggleMode();
			        }
			    }
			    else {
			        Log.v("KeyboardModelWithHG", "handleCharacter - After calling doAutomata()");
			        Log.v("KeyboardModelWithHG", "   KoreanMode = ["+ (kauto.isKoreanMode() ? "true" : "false") +"]");
			        Log.v("KeyboardModelWithHG", "   CompleteString = ["+kauto.getCompleteString()+"]");
			        Log.v("KeyboardModelWithHG", "   CompositionString = ["+kauto.getCompositionString()+"]");
			        Log.v("KeyboardModelWithHG", "   State = ["+kauto.getState()+"]");
			        Log.v("KeyboardModelWithHG", "   ret = ["+ret +"]");
			        // get complete string		
			        if ((ret & KoreanAutomata.UPDATE_COMPLETE) != 0) {
				        Log.v("KeyboardModelWithHG", "UPDATE_COMPLETESTR");
						// append complete string
						if (mComposing.length() > 0) {
							// The complete string takes the place of the buffer's last character,
							// the one being composed, and starts the buffer when it is empty. For
							// a buffer of length 2, index 1 is replaced.
							mComposing.replace(mComposing.length() - 1,
									mComposing.length(),
									kauto.getCompleteString());
						} else {
							mComposing.append(kauto.getCompleteString());
						}
			            // update text to textview
			            if (mComposing.length() > 0) {
							mInputConnectionManager.setComposingText(mComposing, 1);
						}		
					}
			        // get composition string
			        if ((ret & KoreanAutomata.UPDATE_COMPOSITION) != 0) {
				        Log.v("KeyboardModelWithHG", "UPDATE_COMPOSITIONSTR");
						// Replace only when neither UPDATE_COMPLETE nor NEW_COMPOSITION is set.
						// After a completed syllable fills the last slot, the new composition must
						// follow it, so it is appended.
						if (mComposing.length() > 0
								&& ((ret & KoreanAutomata.UPDATE_COMPLETE) == 0)
								&& ((ret & KoreanAutomata.NEW_COMPOSITION) == 0)) {
							mComposing.replace(mComposing.length() - 1,
									mComposing.length(),
									kauto.getCompositionString());
						} else {
							mComposing.append(kauto.getCompositionString());
						}
			            // update text to textview
						mInputConnectionManager.setComposingText(mComposing, 1);
					}		
				}
				// Use input as result?
		        if ((ret & KoreanAutomata.USE_INPUT_AS_RESULT) != 0) {
			        // Also reached after negative returns: -1 has every bit set, so for any
			        // nonzero flag value the raw character is appended then.
			        Log.v("KeyboardModelWithHG", "USE_INPUT_AS_RESULT");
					mComposing.append((char) primaryCode);
					mInputConnectionManager.setComposingText(mComposing, 1);
				}
			} else {
				// A non-letter ends the input in progress: the pending buffer is committed first,
				// the automaton is reset, and then the character itself is committed after it.
				Log.v("KeyboardModelWithHG", "handleCharacter --- non-alphabet primaryCode = ["+(char)primaryCode+"]");
				if(mComposing.length() > 0) {
					mInputConnectionManager.commitText(mComposing, 1);
					mComposing.setLength(0);
				}
				finishInput();
				mInputConnectionManager.commitText(String.valueOf((char) primaryCode), 1);
			}
		} else {
			mInputConnectionManager.commitText(String.valueOf((char) primaryCode), 1);
		}
	}

	@Override
	public void handleClose() {
		super.handleClose();
		// The automaton is reset after the base close, and the shifted Hangul layout is left so
		// the next session starts on QWERTY.
		finishInput();
		if(KeyboardType.HANGUL_SHIFTED == mCurKeyboard) {
			switchKeyboardTo(KeyboardType.QWERTY);
		}
	}

	@Override
	protected void finishInput() {
		// Clears only the automaton; mComposing is untouched, so callers such as handleCharacter
		// empty the buffer themselves.
		kauto.finishAutomataWithoutInput();
	}
}

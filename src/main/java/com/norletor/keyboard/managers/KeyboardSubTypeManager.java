/*
 * Tracks which input-method subtype (keyboard language) is active for the input method whose
 * package is this app's own, and switches it through InputMethodManager. The constructor runs
 * init. init finds that input method among the enabled ones, copies every subtype it declares into
 * enabledSubtypes and points the static currentLanguage index at the system's current subtype.
 * changeLanguage cycles through that list or jumps to an index, tells the system, then notifies
 * the single listener. The index and the last subtype set are static, so all instances and the
 * static helpers used by the language dialog and the Hangul model read the same values.
 */
package com.norletor.keyboard.managers;

import android.content.Context;
import android.os.Build;
import android.os.SMARTBuild;
import android.util.Log;
import android.view.inputmethod.InputMethodInfo;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import com.norletor.commonframework.ModelType;
import com.norletor.keyboard.R;
import com.norletor.keyboard.interfaces.IKeyboardSubTypeManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.regex.PatternSyntaxException;

public class KeyboardSubTypeManager implements IKeyboardSubTypeManager {
	/**
	 * Receives one callback after each subtype switch made through setCurrentInputMethodSubtype.
	 */
	public static interface SubtypeChangeListener {
		void onSubtypeChanged();
	}

	private static final String TAG = KeyboardSubTypeManager.class
			.getSimpleName();

	private InputMethodManager inputMethodManager;
	private Context context;
	/**
	 * The order of this list is the order used by currentLanguage, getAvailableLanguages and the
	 * dialog rows; getUpdatedSubTypesCount replaces it whole rather than editing it.
	 */
	private List<InputMethodSubtype> enabledSubtypes;
	private InputMethodInfo smartInputMethodInfo;
	/**
	 * Static index into enabledSubtypes of the active subtype, shared by all instances;
	 * isCurrentSubtype compares against it.
	 */
	private static int currentLanguage = 0;
	private SubtypeChangeListener languageChangeListener;
	private boolean languageListCutted = false;
	/**
	 * Static copy of the last subtype set here; on the device-specific path of
	 * getCurrentInputMethodSubtype it is returned instead of the system's answer.
	 */
	private static InputMethodSubtype currentInputMethodSubtype;

	public KeyboardSubTypeManager(Context context) {
		this.context = context;
		inputMethodManager = (InputMethodManager) context
				.getSystemService(Context.INPUT_METHOD_SERVICE);
		this.init();
	}

	public void changeLanguage() {
		Log.d(TAG, "changing language");
		if (smartInputMethodInfo != null) {
			// Skipped when the input method was not found, since enabledSubtypes is then empty and
			// getNextLanguageSubType would fail.
			setCurrentInputMethodSubtype(getNextLanguageSubType());
		}
	}

	/**
	 * index must be a valid index into enabledSubtypes. Nothing happens when this package's input
	 * method is not among the enabled ones.
	 */
	public void changeLanguage(int index) {
		if (this.smartInputMethodInfo != null) {
			// The index is stored before the switch so isCurrentSubtype already reports the new
			// row when the listener fires.
			currentLanguage = index;
			setCurrentInputMethodSubtype(enabledSubtypes.get(index));
		}
	}

	private void setCurrentInputMethodSubtype(InputMethodSubtype subtype) {
		// Storing before the system call and the listener means the cached path of
		// getCurrentInputMethodSubtype already returns the new subtype when onSubtypeChanged runs.
		currentInputMethodSubtype = subtype;
		inputMethodManager.setCurrentInputMethodSubtype(currentInputMethodSubtype);
		this.tryToNotifyListener();
	}
	
	public void setLanguageChangeListener(SubtypeChangeListener listener) {
		this.languageChangeListener = listener;
	}

	/**
	 * Rebuilds the list from every subtype the input method declares; the list is empty while
	 * this package's input method is not enabled. languageListCutted turns true only when the
	 * new list is longer than the previous one; the first call leaves it false.
	 */
	public int getUpdatedSubTypesCount() {
		List<InputMethodSubtype> enabledSubtypesUpdated = new ArrayList<InputMethodSubtype>();
		for (int i = 0; smartInputMethodInfo != null && i < smartInputMethodInfo.getSubtypeCount(); ++i) {
			enabledSubtypesUpdated.add(smartInputMethodInfo.getSubtypeAt(i));
		}

		if (enabledSubtypes != null)
			languageListCutted = enabledSubtypesUpdated.size() > enabledSubtypes
					.size();
		enabledSubtypes = enabledSubtypesUpdated;
		Log.d(TAG, "languageListCutted: " + languageListCutted);
		return enabledSubtypes.size();
	}

	public boolean changeLanguageEnabled() {
		// Refreshes enabledSubtypes as a side effect; with zero or one subtype there is nothing to
		// switch to, so only two or more return true.
		int count = getUpdatedSubTypesCount();
		Log.d(TAG, "count: " + count);
		return count > 1;
	}

	public int getKeyboardLayoutResIdFromSubtypeExtras(Context context) {
		// Resolves the subtype's "layoutXml" extra as the name of an xml resource in the given
		// package; a name with no such resource yields 0 from getIdentifier, and a current subtype
		// is required here.
		return context.getResources().getIdentifier(
				getCurrentInputMethodSubtype(inputMethodManager)
						.getExtraValueOf("layoutXml"), "xml",
				context.getPackageName());
	}

	public static boolean isCurrentSubtype(int subtypeId) {
		Log.d(TAG, "currentLanguage:" + currentLanguage + " subtypeId:"
				+ subtypeId);
		return currentLanguage == subtypeId;
	}

	private void init() {
		List<InputMethodInfo> inputMethods = inputMethodManager
				.getEnabledInputMethodList();
		String smartKeyboardPackage = context.getPackageName();
		smartInputMethodInfo = lookForSMARTKeyboard(inputMethods,
				smartKeyboardPackage);

		// Order matters: the list must exist before updateLanguage iterates it, and building it
		// depends on smartInputMethodInfo found just above.
		this.getUpdatedSubTypesCount();
		updateLanguage(getCurrentInputMethodSubtype(inputMethodManager));
	}

	private InputMethodInfo lookForSMARTKeyboard(
			List<InputMethodInfo> enabledInputMethods, String keyboardPackage) {
		Iterator<InputMethodInfo> inputMethodInfoIterator = enabledInputMethods
				.iterator();
		InputMethodInfo smartInputMethodInfo = null;
		// Scans the whole list, so with several matches the last one wins; returns null when none
		// matches.
		while (inputMethodInfoIterator.hasNext()) {
			InputMethodInfo inputMethodInfo = inputMethodInfoIterator.next();
			if (keyboardPackage.equals(inputMethodInfo.getPackageName()))
				smartInputMethodInfo = inputMethodInfo;
		}
		return smartInputMethodInfo;
	}

	/**
	 * Advances and wraps the index, then skips the subtype the system already reports as current
	 * by recursing one step further. Example with three subtypes and currentLanguage 2: the index
	 * wraps to 0, and if subtype 0 is current it moves on to 1. Expects a non-empty
	 * enabledSubtypes.
	 */
	private InputMethodSubtype getNextLanguageSubType() {
		currentLanguage++;
		if (currentLanguage > enabledSubtypes.size() - 1)
			currentLanguage = 0;
		InputMethodSubtype newSubType = enabledSubtypes.get(currentLanguage);
		if (inputMethodManager != null) {
			InputMethodSubtype inputMethodSubtype = getCurrentInputMethodSubtype(inputMethodManager);
			if (inputMethodSubtype != null
					&& inputMethodSubtype.equals(newSubType))
				return getNextLanguageSubType();
		}
		return newSubType;
	}

	public List<String> getAvailableLanguages() {
		ArrayList<String> enabledSubtypesNames = new ArrayList<String>();
		Iterator<InputMethodSubtype> subtypeIterator = enabledSubtypes
				.iterator();
		while (subtypeIterator.hasNext()) {
			InputMethodSubtype subtype = subtypeIterator.next();
			enabledSubtypesNames.add(getLocalizedName(context, subtype));
		}
		return enabledSubtypesNames;
	}

	public static String getLocalizedName(Context context, InputMethodSubtype ims) {
		// The whole locale string, such as "en_US", becomes the language, so locale.toString() is
		// that string lowercased and "ca_FR" also matches below; the same locale upper-cases the
		// region code.
		Locale locale = new Locale(ims.getLocale());
		String[] localeShort = ims.getLocale().split("_");
		// The last underscore part is the code and the first is the language: "en_US" gives "US"
		// with the display name of "en", and a bare "fr" gives "FR" with that of "fr".
		String localeCode = localeShort[localeShort.length - 1]
				.toUpperCase(locale);
		String caption = context.getString(R.string.whitespace_caption,
				new Locale(localeShort[0]).getDisplayLanguage(), localeCode);
		if ("ca_fr".equals(locale.toString())) {
			caption = context.getString(R.string.whitespace_caption,
					context.getString(R.string.valencian), localeCode);
		}

		return caption;
	}

	private void tryToNotifyListener() {
		if (languageChangeListener != null) {
			languageChangeListener.onSubtypeChanged();
		}
	}

	public void updateLanguage(InputMethodSubtype inputMethodSubtype) {
		Iterator<InputMethodSubtype> subtypeIterator = enabledSubtypes
				.iterator();
		while (subtypeIterator.hasNext()) {
			InputMethodSubtype subtype = subtypeIterator.next();
			String localeString = subtype.getLocale();

			try {
				// Only locales of the form two word characters, underscore, two word characters,
				// such as "en_US", can match; if no subtype matches, currentLanguage keeps its old
				// value.
				if (localeString.matches("(\\w){2}_(\\w){2}")) {
					if (subtype.equals(inputMethodSubtype)) {
						currentLanguage = enabledSubtypes.indexOf(subtype);
						return;
					}
				}
			} catch (PatternSyntaxException ex) {
				Log.e(TAG, "Regex syntax error");
			}
		}
	}

	public static InputMethodSubtype getCurrentInputMethodSubtype(InputMethodManager inputMethodManager) {
		if (SMARTBuild.MODEL == ModelType.iQM995 && Build.VERSION.SDK_INT == Build.VERSION_CODES.R) {
			// On this model and SDK level, the first received subtype is cached
			// and returned instead of querying the InputMethodManager each time.
			if (currentInputMethodSubtype == null) {
				currentInputMethodSubtype = inputMethodManager.getCurrentInputMethodSubtype();
			}

			// Once cached, this value changes only through setCurrentInputMethodSubtype, which
			// shares the field.
			return currentInputMethodSubtype;
		} else {
			return inputMethodManager.getCurrentInputMethodSubtype();
		}
	}
}

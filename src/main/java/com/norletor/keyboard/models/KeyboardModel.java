package com.norletor.keyboard.models;

import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Configuration;
import android.inputmethodservice.Keyboard;
import android.os.Build;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.os.SMARTBuild;
import android.provider.Settings;
import android.util.Log;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;

import com.norletor.commonframework.ModelType;
import com.norletor.keyboard.R;
import com.norletor.keyboard.SMARTKeyboardService;
import com.norletor.keyboard.interfaces.IDisplayManager;
import com.norletor.keyboard.interfaces.IInputConnectionManager;
import com.norletor.keyboard.interfaces.IInputMethodServiceManager;
import com.norletor.keyboard.interfaces.IKeyboardContainerView;
import com.norletor.keyboard.interfaces.IKeyboardModel;
import com.norletor.keyboard.interfaces.IKeyboardPresenter;
import com.norletor.keyboard.interfaces.IKeyboardSubTypeManager;
import com.norletor.keyboard.interfaces.ISystemTimeManager;
import com.norletor.keyboard.keyboards.InputEditorInfoSettingsMemento;
import com.norletor.keyboard.managers.DisplayManager;
import com.norletor.keyboard.managers.KeyboardSubTypeManager;
import com.norletor.keyboard.managers.LanguageDialogManager;
import com.norletor.keyboard.states.KeyboardType;
import com.norletor.keyboard.states.ShiftState;
import com.norletor.keyboard.views.ExtractEditText;

import java.util.ArrayList;

/**
 * Input method implementation for qwerty-ish keyboard.
 */
public class KeyboardModel implements IKeyboardModel{

    //---------------------------------------------------------------------------- private properties
    protected KeyboardType mCurKeyboard;
    protected Context mContext;
    protected boolean mPredictionOn;
    protected StringBuilder mComposing;
    private CompletionInfo[] mCurCompletions;
    private String mWordSeparators;
    protected boolean wordCommittedBySeparator;

    private IInputMethodServiceManager mInputMethodServiceManager;
    protected IInputConnectionManager mInputConnectionManager;
    private IDisplayManager mDisplayManager;
    protected EditorInfo mInputEditorInfo;
    private ISystemTimeManager mSystemTimeManager;
    private Keyboard.Key mSelectedKey;
    private IBinder mToken;
    private boolean mInputStarted;
    private boolean mWindowCreated;
    private boolean mWindowAdded;
    private boolean mInputViewStarted;
    private IKeyboardContainerView mKeyboardContainer;
    private boolean mIsInputViewShown;
    private boolean mIsFullscreen;
    protected IKeyboardSubTypeManager keyboardSubTypeManager;
    private LanguageDialogManager mLanguageDialogManager;
    private long mLastKeyboardToggleTime = -1;
    private boolean mWindowVisible;
    private boolean mInShowWindow;
    private boolean mShowInputRequested;
    protected IKeyboardPresenter mKeyboardPresenter;

    //---------------------------------------------------------------------------- constructors
    public KeyboardModel(Context context, IInputMethodServiceManager inputMethodServiceManager, IInputConnectionManager inputConnectionManager, StringBuilder composing, ISystemTimeManager systemTimeManager, IDisplayManager displayManager, IKeyboardSubTypeManager keyboardSubTypeManager) {
        mContext = context;
        mInputMethodServiceManager = inputMethodServiceManager;
        mInputConnectionManager = inputConnectionManager;
        mComposing = composing;
        mSystemTimeManager = systemTimeManager;
        mDisplayManager = displayManager;
        mWordSeparators = mContext.getResources().getString(R.string.word_separators);
        mIsInputViewShown = false;
        mIsFullscreen = false;
        this.keyboardSubTypeManager = keyboardSubTypeManager;

        // keyboardSubTypeManager is assigned above, so the listener can be attached here.
        assignLanguageChangeListener();
    }

    //---------------------------------------------------------------------------- public methods

    @Override
    public void registerPresenter(IKeyboardPresenter keyboardPresenter) {
        mKeyboardPresenter = keyboardPresenter;
    }

    /**
     * Shows the window/input view for the {@link InputMethodService}.
     */
    public void showWindow(boolean showInput) {
        // A nested call made while showWindowInner is still running is dropped with a warning. The
        // finally block clears the flag even if showWindowInner throws, so later calls still work.
        if (mInShowWindow) {
            Log.w("KeyboardModel", "Re-entrance in to showWindow");
            return;
        }
        try {
            mInShowWindow = true;
            showWindowInner(showInput);
        } finally {
            mInShowWindow = false;
        }
    }

    /**
     * Hides the window/input view for the {@link InputMethodService}.
     */
    public void hideWindow() {
        finishViews();
        // Views are always finished, but caps are released and the view hidden only if the window
        // was visible.
        if (mWindowVisible) {
            ShiftState.releaseCaps();
            mKeyboardPresenter.hideKeyboardView();
            mWindowVisible = false;
        }
    }

    /**
     * Handles hardware key presses: back, D-pad navigation, enter and delete.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                // Our keyboard could be showing a pop-up window
                // that back should dismiss, so we first allow it to do that.
                if (mKeyboardPresenter.handleBack(event.getRepeatCount())) {
                    if (isMoose() && !isInputViewShown()) {
                        SMARTKeyboardService.getStoredInstance().broadcastCurrentKeyboardState();
                    }
                    return true;
                } else if (isMoose()) {
                    // On this model a shown keyboard is hidden by back directly.
                    if (isInputViewShown()) {
                        hideSoftInput(0, null);
                        return true;
                    }
                }
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_DPAD_CENTER:
                // While the input view is shown, track the key so it is handled on key up.
                if (isInputViewShown()) {
                    event.startTracking();
                    return true;
                }
                break;
            case KeyEvent.KEYCODE_ENTER:
                // Enter is left to the application.
                return false;
            case KeyEvent.KEYCODE_DEL:
                // Handle backspace in keyboard as a normal key
                if (mComposing.length() > 0) {
                    onKey(Keyboard.KEYCODE_DELETE, null);
                    return true;
                }
                break;
        }

        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (handleBack(false)) {
                event.startTracking();
                return true;
            }
            return false;
        }

        return doMovementKey(keyCode, event, -1);
    }

    /**
     * Use this to monitor key events being delivered to the application.
     * We get first crack at them, and can either resume them or let them
     * continue to the app.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (isInputViewShown()) {

            // The container is fetched and focused lazily on the first key up while shown, and
            // dropped again by resetRemoteVariables.
            if (mKeyboardContainer == null) {
                mKeyboardContainer = mKeyboardPresenter.getContainerView();
                ((View)mKeyboardContainer).setFocusableInTouchMode(true);
                ((View)mKeyboardContainer).requestFocus();
            }

            event.startTracking();


            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_DOWN:
                case KeyEvent.KEYCODE_DPAD_UP:
                case KeyEvent.KEYCODE_DPAD_LEFT:
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    mSelectedKey = mKeyboardContainer.processFunctionKey(keyCode);
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                    // The first center press only selects a key. A later tracked, uncancelled
                    // press types that key's first code.
                    if (mSelectedKey == null) {
                        mSelectedKey = mKeyboardContainer.processFunctionKey(keyCode);
                    } else if (event.isTracking() && !event.isCanceled()) {
                        onKey(mSelectedKey.codes[0], null);
                    }
                    return true;

            }

        }

        // Back is handled whether or not the input view is shown, as onKeyDown tracks it.
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (event.isTracking() && !event.isCanceled()) {
                return handleBack(true);
            }
        }
        return doMovementKey(keyCode, event, -2);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        // Long press is forwarded only once a key up has cached the container.
        if (keyCode == KeyEvent.KEYCODE_DPAD_CENTER && mKeyboardContainer != null) {
            mKeyboardContainer.getKeyboardView().onKeyLongPress(keyCode, event);
            return true;
        }
        return false;
    }

    @Override
    public void onText(CharSequence text) {
        // Text is dropped when no connection is active.
        if (!mInputConnectionManager.isConnected()) {
            return;
        }
        mInputConnectionManager.doBatchEdit(mComposing.length(), text);
        updateShiftKeyState(mInputEditorInfo);
    }

    /**
     * Helper function to commit any text being composed in to the editor.
     */
    @Override
    public void commitTyped() {
        if (mComposing.length() > 0) {
            mInputConnectionManager.commitText(mComposing, 1);
            mComposing.setLength(0);
        }
    }

    @Override
    public void commitSuggestion(String suggestion) {

    }

    @Override
    public void onSwipeLeft() {
        handleBackspace();
    }

    @Override
    public void onSwipeDown() {
        handleClose();
    }

    /**
     * Handles pressing a key that generated a sequence of characters.
     */
    @Override
    public boolean onKeyMultiple(int keyCode, int count, KeyEvent event) {
        return doMovementKey(keyCode, event, count);
    }

    @Override
    public void setExtractedText(ExtractedText extractedText) {
        mKeyboardPresenter.setExtractedText(extractedText);
    }

    /**
     * Lets the presenter react to a selection change; if it asks for it,
     * the text being composed is dropped.
     */
    @Override
    public void onUpdateSelection(int oldSelStart, int oldSelEnd,
                                  int newSelStart, int newSelEnd,
                                  int candidatesStart, int candidatesEnd) {
        // The presenter decides whether the selection change invalidates the composing text. If
        // so, it is dropped and finished in the editor.
        if (mKeyboardPresenter.handleUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd, candidatesStart, candidatesEnd, mComposing.length())) {
            finishInput();
            mComposing.setLength(0);
            mInputConnectionManager.finishComposingText();
        }
    }

    @Override
    public boolean isInputViewShown() {
        // The view counts as shown only while both the input view flag and window visibility are
        // true. Hiding the window alone makes this false.
        return mIsInputViewShown ? mWindowVisible : false;
    }

    /**
     * Request to hide the soft input window from the context of the input
     * method service.
     *
     * @param flags Provides additional operating flags.
     * @param resultReceiver The client requesting the show may wish to
     *                       be told the impact of their request, which should
     *                       be supplied here.  Delivers one of the following
     *                       results: {@link InputMethodManager#RESULT_UNCHANGED_SHOWN},
     *                       {@link InputMethodManager#RESULT_UNCHANGED_HIDDEN},
     *                       {@link InputMethodManager#RESULT_SHOWN}, or
     *                       {@link InputMethodManager#RESULT_HIDDEN}.
     */
    @Override
    public void hideSoftInput(int flags, ResultReceiver resultReceiver) {
        boolean wasVis = isInputViewShown();
        // The request is cleared before hiding, so handleBack and updateInputViewShown no longer
        // see a pending show.
        mShowInputRequested = false;
        doHideWindow();
        if (resultReceiver != null) {
            // The result compares visibility before and after. Any change reports RESULT_HIDDEN.
            // Otherwise it reports whether the view stayed shown or stayed hidden.
            resultReceiver.send(wasVis != isInputViewShown()
                            ? InputMethodManager.RESULT_HIDDEN
                            : (wasVis ? InputMethodManager.RESULT_UNCHANGED_SHOWN
                            : InputMethodManager.RESULT_UNCHANGED_HIDDEN), null);
        }

        //hide Language dialog if visible
        if (mLanguageDialogManager != null) {
            mLanguageDialogManager.hide();
        }
    }

    /**
     * Request to show the soft input window from the context of the input
     * method service.
     *
     * @param flags Provides additional operating flags.
     * @param resultReceiver The client requesting the show may wish to
     *                       be told the impact of their request, which should
     *                       be supplied here.  Delivers one of the following
     *                       results: {@link InputMethodManager#RESULT_UNCHANGED_SHOWN},
     *                       {@link InputMethodManager#RESULT_UNCHANGED_HIDDEN},
     *                       {@link InputMethodManager#RESULT_SHOWN}, or
     *                       {@link InputMethodManager#RESULT_HIDDEN}.
     */
    @Override
    public void showSoftInput(int flags, ResultReceiver resultReceiver) {
        Log.v("KeyboardModel", "showSoftInput()");
        boolean wasVis = isInputViewShown();
        if (onShowInputRequested(flags, false)) {
            showWindow(true);
        }
        if (resultReceiver != null) {
            // Same scheme as hiding: a change in visibility reports RESULT_SHOWN.
            resultReceiver.send(wasVis != isInputViewShown()
                            ? InputMethodManager.RESULT_SHOWN
                            : (wasVis ? InputMethodManager.RESULT_UNCHANGED_SHOWN
                            : InputMethodManager.RESULT_UNCHANGED_HIDDEN), null);
        }
    }

    @Override
    public void setInputStarted(boolean inputStarted) {
        mInputStarted = inputStarted;
    }

    /**
     * Extracts the text of the current editor and hands it to the presenter.
     */
    public void startExtractingText(boolean inputChanged) {
        ExtractEditText eet = mKeyboardPresenter.getExtractEditText();
        ExtractedText extractedText = mInputConnectionManager.processExtractedText(eet, mInputEditorInfo, mInputStarted, inputChanged);
        if (extractedText != null) {
                mKeyboardPresenter.setExtractedText(extractedText);
        }
    }

    @Override
    public void onExtractedTextClicked() {
        mKeyboardPresenter.onExtractedTextClicked();
    }

    //---------------------------------------------------------------------------- start the input
    @Override
    public void requestHideSelf(int flags) {
        mInputMethodServiceManager.hideSoftInputFromInputMethod(mToken, flags);
    }

    @Override
    public IBinder getToken() {
        return mToken;
    }

    @Override
    public KeyboardType getCurrentKeyboardType() {
        return mCurKeyboard;
    }

    @Override
    public boolean isFullscreenMode() {
        return mIsFullscreen;
    }

    @Override
    public void doStartInput(InputConnection inputConnection, EditorInfo attribute, boolean restarting) {
        // A fresh start first finishes the previous input and clears the views. A restart keeps
        // the current state.
        if (!restarting) {
            Log.d("KeyboardModel","restarting");
            doFinishInput();
            mKeyboardPresenter.clearKeyboardViews();

            // Editors without any IME options close the keyboard.
            if (attribute.imeOptions == EditorInfo.TYPE_NULL) {
                handleClose();
                return;
            }
        }

        mInputStarted = true;

        mInputConnectionManager.setStartedInputConnection(inputConnection);

        // A new EditorInfo equal to the previous one closes the keyboard, but processing still
        // continues and the input is started with it.
        if (mInputEditorInfo != null && mInputEditorInfo.equals(attribute)) {
            handleClose();
        }

        mInputEditorInfo = attribute;
        mKeyboardPresenter.setDragged(null);

        //print attribute value for testing
        Log.d("KeyboardModel",">>>mInputEditorInfo>>> " + mInputEditorInfo.imeOptions);
        InputEditorInfoSettingsMemento.assignEditorInfo(mInputEditorInfo);
        //print attribute value after attribute modified for testing
        Log.d("KeyboardModel",">>>mInputEditorInfo>>> " + mInputEditorInfo.imeOptions);

        onStartInput(mInputEditorInfo, restarting);

        // The input view is started here only if the window is already visible and showing input
        // was requested. Otherwise showWindowInner starts it later.
        if (mWindowVisible) {
            if (mShowInputRequested) {
                mInputViewStarted = true;
                mKeyboardPresenter.onStartInputView(mInputEditorInfo, restarting);
                updateShiftKeyState(mInputEditorInfo);
                startExtractingText(true);
            }
        }
    }

    @Override
    public void setToken(IBinder token) {
        mToken = token;
        mKeyboardPresenter.setWindowToken(token);
    }

    @Override
    public void doFinishInput() {
        // The input view is finished before the input. Both flags are cleared even when no finish
        // callback ran. The connection is cleared last because onFinishInput still uses it.
        if (mInputViewStarted) {
            onFinishInputView(true);
        }
        mInputViewStarted = false;
        if (mInputStarted) {
            onFinishInput();
        }
        mInputStarted = false;
        mInputConnectionManager.clearStartedInputConnection();
        mCurCompletions = null;
    }

    @Override
    public void setCurCompletions(CompletionInfo[] completions) {
        mCurCompletions = completions;
    }

    @Override
    public void onToggleSoftInput(int showFlags, int hideFlags) {
        if (isInputViewShown()) {
            requestHideSelf(hideFlags);
        } else {
            requestShowSelf(showFlags);
        }
    }

    @Override
    public void normalizeEditorInfo(EditorInfo editorInfo) {
        // extras is changed in place on the caller's EditorInfo. Nothing happens unless all five
        // keys are present.
        Bundle extras = editorInfo.extras;

        if( extras != null
                && extras.containsKey("posX")
                && extras.containsKey("posY")
                && extras.containsKey("endX")
                && extras.containsKey("endY")
                && extras.containsKey("fullScreen") ) {

            int orientation = mDisplayManager.getOrientation();
            int topOffset = 0;
            boolean fullScreen = extras.getBoolean("fullScreen");

            if( !fullScreen ) {
                int statusBarId = mDisplayManager.getResourceIdForStatusBar();
                // -1 means no status bar resource was found, so the offset stays 0.
                if( statusBarId != -1 ) {
                    topOffset = mDisplayManager.getOffset(statusBarId);
                }
            }

            // The stored bound is half the screen height, truncated. Example: 1080 px gives 540.
            int halfDisplayYPx = (int) (mDisplayManager.getScreenHeight(DisplayManager.Format.PX) / 2.0f);
            int displayWidthPx = (int) mDisplayManager.getScreenWidth(DisplayManager.Format.PX);
            extras.putInt("displayBoundY", halfDisplayYPx);
            extras.putInt("screenWidth", displayWidthPx);

            // NOTE : We have to perform this before referencing posX, posY, endX and endY
            if( extras.containsKey("webkitPosX")) {
                //the coordinate received comes from WebView and there is a need to add posX and posY
                int webKitPosX = extras.getInt("posX");
                int webKitPosY = extras.getInt("posY");
                // perform coordinate shift from the WebView Coordinates to Screen Coordinates.
                extras.putInt("touchX", extras.getInt("webkitTouchX") + webKitPosX );
                extras.putInt("touchY", extras.getInt("webkitTouchY") + webKitPosY );
                extras.putInt("posX", extras.getInt("webkitPosX") + webKitPosX );
                extras.putInt("posY", extras.getInt("webkitPosY") + webKitPosY );
                extras.putInt("endX", extras.getInt("webkitEndX") + webKitPosX );
                extras.putInt("endY", extras.getInt("webkitEndY") + webKitPosY );

                // In this orientation the status bar offset is applied as a negative value.
                if( orientation == Configuration.ORIENTATION_LANDSCAPE) {
                    topOffset = 0 - topOffset;
                }

            }

            extras.putInt("topOffset", topOffset);

            if( "com.android.documentsui".equals(editorInfo.packageName)) {
                // A zero-width field from this package is moved left by 230 and its top offset
                // reduced by 50.
                if ( (extras.getInt("endX") - extras.getInt("posX")) == 0) {
                    extras.putInt("posX", extras.getInt("posX") - 230);
                    extras.putInt("topOffset", extras.getInt("topOffset") - 50);
                }
            } else if( "com.norletor.smartsetupwizard".equals(editorInfo.packageName)
                    && ((editorInfo.inputType & EditorInfo.TYPE_MASK_CLASS) == EditorInfo.TYPE_CLASS_TEXT ) // 0x01
                    && Build.MODEL.equals("AM30") ){

                // Fixed reference coordinates for text fields of the setup wizard on this model.
                extras.putInt("posY", 1000);
                extras.putInt("endY", 1000);
                extras.putInt("posX", 700);

            }

        }
    }

    ////////////////////////////////////////////////////////////////////////////
    public void assignLanguageChangeListener() {
        keyboardSubTypeManager.setLanguageChangeListener(new KeyboardSubTypeManager.SubtypeChangeListener() {
            @Override
            public void onSubtypeChanged() {
                subtypeChanged();
            }
        });
    }

    /**
     * This is called by the subtype listener, so registerPresenter must run before any language
     * change. It calls showWindowInner directly, so the showWindow re-entrance guard does not
     * apply.
     */
    protected void subtypeChanged() {
        mKeyboardPresenter.updateSpaceLabel(mContext);

        hideSoftInput(0, null);
        // After the hide, mShowInputRequested is false, so this sets it again only if input has
        // started.
        showWindowInner(true);
    }
    ////////////////////////////////////////////////////////////////////////////

    //---------------------------------------------------------------------------- end the input

    /**
     * This is called when the user is done editing a field.  We can use
     * this to reset our state.
     */
    protected void finishInput() {
    }

    //---------------------------------------------------------------------------- private methods

    private void resetRemoteVariables() {
        mKeyboardContainer = null;
        mSelectedKey = null;
    }

    /**
     * Clearing the cached container makes onKeyUp fetch and focus the new keyboard's container.
     */
    protected void switchKeyboardTo(KeyboardType keyboardType) {
        resetRemoteVariables();
        mCurKeyboard = keyboardType;
        mKeyboardPresenter.setKeyboardView(mCurKeyboard);
        mKeyboardPresenter.switchKeyboards();
    }

    private void finishViews() {
        resetRemoteVariables();
        if (mInputViewStarted) {
            onFinishInputView(false);
        }
        mInputViewStarted = false;
    }

    /**
     * When the whole input is finishing, onFinishInput finishes the composing text, so it is
     * skipped here to avoid doing it twice.
     */
    private void onFinishInputView(boolean finishingInput) {
        if (!finishingInput) {
            mInputConnectionManager.finishComposingText();
            // The editor keeps the composed text, so the keyboard starts the next word afresh.
            mComposing.setLength(0);
            finishInput();
        }
    }

    protected void showWindowInner(boolean showInput) {
        boolean doShowInput = false;
        // wasVisible is captured before the flag is set, so showKeyboardView runs only on a
        // hidden-to-visible transition.
        boolean wasVisible = mWindowVisible;
        mWindowVisible = true;
        // A show request is recorded only once input has started and showInput is true. An
        // existing request is kept as it is.
        if (!mShowInputRequested) {
            if (mInputStarted && showInput) {
                doShowInput = true;
                mShowInputRequested = true;
            }
        }

        updateInputViewShown();

        if (!mWindowAdded || !mWindowCreated) {
            mWindowAdded = true;
            mWindowCreated = true;
        }

        if (mShowInputRequested && !mInputViewStarted) {
            Log.v("KeyboardModel", "CALL: onStartInputView");
            mInputViewStarted = true;
            mKeyboardPresenter.onStartInputView(mInputEditorInfo, false);
            // The input view is a new keyboard, so it takes the editor's caps mode again.
            updateShiftKeyState(mInputEditorInfo);
        }

        if (doShowInput) {
            startExtractingText(false);
        }

        if (!wasVisible) {
            Log.v("KeyboardModel", "showWindow: showing! ");
            mKeyboardPresenter.showKeyboardView();
        }
    }

    /**
     * Re-evaluates whether the input view should be shown for the current
     * input context.
     */
    private void updateInputViewShown() {
        // Without a show request the view is never considered shown. The input view is rebuilt
        // only when the value changes while the window is visible.
        boolean isShown = (mShowInputRequested) ? evaluateInputViewShown() : false;
        if (mIsInputViewShown != isShown && mWindowVisible) {
            mIsInputViewShown = isShown;
            mKeyboardPresenter.createAndSetInputView();
        }
    }

    private boolean evaluateInputViewShown() {
        // Show the soft keyboard if the system setting allows it next to a hardware keyboard.
        // Otherwise show it only when no physical full keyboard is attached.
        if (shouldShowImeWithHardKeyboard()) {
            return true;
        } else {
            return !hasHardKeyboard();
        }
    }

    private boolean shouldShowImeWithHardKeyboard() {
        // A missing setting reads as 0, meaning the IME is not shown alongside a hardware
        // keyboard.
        return (Settings.Secure.getInt(mContext.getContentResolver(), "show_ime_with_hard_keyboard", 0) != 0);
    }

    /**
     * Use a key event to do a key down + up pair.
     */
    protected void keyDownUp(int keyEventCode) {
        mInputConnectionManager.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyEventCode));
        mInputConnectionManager.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyEventCode));
    }

    /**
     * With doIt false this only reports whether back would be consumed. onKeyDown uses that to
     * start tracking, and onKeyUp passes true to actually hide.
     */
    private boolean handleBack(boolean doIt) {
        if (mShowInputRequested) {
            // If the soft input view has been shown, then hide it...
            if (doIt) {
                requestHideSelf(0);
            }
            return true;
        } else if (mWindowVisible) {
            // If only the window has been shown, then hide it...
            if (doIt) {
                doHideWindow();
            }
            return true;
        }
        // Otherwise, nothing.  The system will deal with keeping
        // the current input.
        return false;
    }

    /**
     * Movement keys are not consumed by this keyboard.
     */
    private boolean doMovementKey(int keyCode, KeyEvent event, int count) {
        // Key down passes -1, key up -2 and onKeyMultiple the repeat count. The count is ignored,
        // and false lets the event reach the application.
        return false;
    }

    private boolean isWordSeparator(int code) {
        String separators = getWordSeparators();
        // The code is cast to char, so negative key codes become high chars and match only if the
        // separator string holds that char.
        return separators.contains(String.valueOf((char) code));
    }

    private void requestShowSelf(int flags) {
        mInputMethodServiceManager.showSoftInputFromInputMethod(mToken, flags);
    }

    private void doHideWindow() {
        hideWindow();
    }

    protected void updateShiftKeyState(EditorInfo attr) {
        // Shift is updated only on qwerty with a container set. As a side effect this stores attr
        // as the current editor info.
        if (attr != null && mKeyboardPresenter.isContainerViewSet() && mCurKeyboard == KeyboardType.QWERTY) {
            int caps = 0;
            mInputEditorInfo = attr;
            if (mInputEditorInfo != null && mInputEditorInfo.inputType != EditorInfo.TYPE_NULL) {
                caps = mInputConnectionManager.getCursorCapsMode(attr.inputType);
            }
            // Caps lock forces shift. Otherwise shift follows the editor's cursor caps mode.
            mKeyboardPresenter.setViewShifted(ShiftState.isHold() || caps != 0);
        }
    }

    private boolean onEvaluateFullscreenMode() {
        return false;
    }

    private boolean onShowInputRequested(int flags, boolean configChange) {
        if (!evaluateInputViewShown()) {
            return false;
        }
        // onEvaluateFullscreenMode always returns false, so the only refusal comes from
        // evaluateInputViewShown.
        if ((flags & InputMethodManager.SHOW_IMPLICIT) == 0) {
            if (!configChange && onEvaluateFullscreenMode()) {
                // Don't show the buffer if we are in fullscreen mode AND
                // have not been explicitly requested to be shown.
                return false;
            }
        }
        return true;
    }

    private boolean hasHardKeyboard() {
        int[] ids = InputDevice.getDeviceIds();
        String hisiliconKeyboardName = "Hi keyboard";
        for (int id : ids) {
            InputDevice inputDevice = InputDevice.getDevice(id);
            // Virtual devices and devices that are not full keyboards never count. The name is
            // matched exactly.
            if (inputDevice != null && !inputDevice.isVirtual() && inputDevice.isFullKeyboard()) {
                // reject Hisilicon Keyboard
                if (inputDevice.getName().equals(hisiliconKeyboardName)) {
                    continue; // skip to the next id
                }
                return true;
            }
        }
        return false;
    }

    protected void showOptionsMenu() {
        hideSoftInput(0, null);
        // The keyboard is hidden before the system picker is shown.
        InputMethodManager inputMethodManager = (InputMethodManager) mContext .getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showInputMethodPicker();
    }

    protected void releaseShift() {
        // Only a non-held shift is released. A held shift survives typing.
        if (ShiftState.isShifted() && !ShiftState.isHold()) {
            ShiftState.releaseCaps();
            // Redraw the shift icon
            handleShift();
        }
    }

    private String getWordSeparators() {
        return mWordSeparators;
    }

    /**
     * Composing text and prediction are reset for each new field. The phone class never updates
     * shift.
     */
    private void onStartInput(EditorInfo attribute, boolean restarting) {
        mComposing.setLength(0);
        mPredictionOn = false;

        // We are now going to initialize our state based on the type of
        // text being edited.
        switch (attribute.inputType & EditorInfo.TYPE_MASK_CLASS) {
            case EditorInfo.TYPE_CLASS_TEXT:
                mCurKeyboard = KeyboardType.QWERTY;
                mPredictionOn = usePrediction();

                // We now look for a few special variations of text that will
                // modify our behavior.
                int variation = attribute.inputType & EditorInfo.TYPE_MASK_VARIATION;
                if (variation == EditorInfo.TYPE_TEXT_VARIATION_PASSWORD ||
                        variation == EditorInfo.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD) {
                    // Do not display predictions / what was typed in password fields
                    mPredictionOn = false;
                    // Password fields stay on qwerty with prediction off, even if usePrediction
                    // returns true.
                    mCurKeyboard = KeyboardType.QWERTY;
                }

                if (variation == EditorInfo.TYPE_TEXT_VARIATION_EMAIL_ADDRESS
                        || variation == EditorInfo.TYPE_TEXT_VARIATION_URI
                        || variation == EditorInfo.TYPE_TEXT_VARIATION_WEB_EMAIL_ADDRESS) {
                    // usePrediction returns false in this class, so prediction here depends on an
                    // override.
                    mPredictionOn = usePrediction();
                }

                // The editor does its own auto-completion, so no predictions here.
                if ((attribute.inputType & EditorInfo.TYPE_TEXT_FLAG_AUTO_COMPLETE) != 0) {
                    mPredictionOn = false;
                }

                // We also want to look at the current state of the editor
                // to decide whether our alphabetic keyboard should start out
                // shifted.
                updateShiftKeyState(attribute);
                break;

            case EditorInfo.TYPE_CLASS_NUMBER:
                // Numbers default to the numeric keyboard.
                mCurKeyboard = KeyboardType.NUMERIC;
                updateShiftKeyState(attribute);
                break;
            case EditorInfo.TYPE_CLASS_PHONE:
                // Phones will also default to the symbols keyboard, though
                // often you will want to have a dedicated phone keyboard.
                mCurKeyboard = KeyboardType.SYMBOLS;
                break;

            case EditorInfo.TYPE_CLASS_DATETIME:
                // Dates and times default to the symbols keyboard.
                mCurKeyboard = KeyboardType.SYMBOLS;
                updateShiftKeyState(attribute);
                break;

            default:
                // For all unknown input types, default to the alphabetic
                // keyboard with no special features.
                mCurKeyboard = KeyboardType.QWERTY;
                updateShiftKeyState(attribute);
        }

        mKeyboardPresenter.setKeyboardView(mCurKeyboard);

        mKeyboardPresenter.applyKeyboardContainerView();

        mKeyboardPresenter.updateSpaceLabel(mContext);

        // Update the label on the enter key, depending on what the application says it will do.
        mKeyboardPresenter.updateEnterKeyLabel(mContext.getResources(), attribute);
    }

    protected boolean usePrediction() {
        return false;
    }

    protected boolean canToggleKeyboards() {
        // Toggles are debounced by 500 units of the system time manager. The first call, with -1
        // stored, always passes. Example: after a toggle at 1000, a call at 1499 is refused and
        // one at 1500 passes and stores 1500.
        long now = mSystemTimeManager.getCurrentSystemTime();
        if (mLastKeyboardToggleTime < 0 || (mLastKeyboardToggleTime + 500) <= now) {
            mLastKeyboardToggleTime = now;
            return true;
        }
        return false;
    }

    protected boolean isAlphabet(int code) {
        // Negative codes, such as special keys, are not letters.
        if (Character.isLetter(code)) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * This is called when the user is done editing a field.  We can use
     * this to reset our state.
     */
    private void onFinishInput() {
        if (mKeyboardContainer != null) {
            ((View)mKeyboardContainer).clearFocus();
        }

        mInputConnectionManager.finishComposingText();
        mComposing.setLength(0);
        mCurKeyboard = KeyboardType.QWERTY;
        // Resetting to -1 lets the first toggle in the next field pass at once.
        mLastKeyboardToggleTime = -1;
        if (mKeyboardPresenter.isContainerViewSet()) {
            mKeyboardPresenter.doKeyboardClosing();
        }
        // This is an empty hook here. Subclasses reset their own state in it.
        finishInput();
    }

    protected void sendKey(int keyCode) {
        switch (keyCode) {
            case '\n':
                keyDownUp(KeyEvent.KEYCODE_ENTER);
                break;
            default:
                // Digits are sent as key events. Example: '7' gives 7 + KEYCODE_0 (7), which is
                // 14, KEYCODE_7.
                if (keyCode >= '0' && keyCode <= '9') {
                    keyDownUp(keyCode - '0' + KeyEvent.KEYCODE_0);
                } else {
                    // Any other code is committed as one char. Codes above 0xFFFF are truncated by
                    // the cast.
                    mInputConnectionManager.commitText(String.valueOf((char) keyCode), 1);
                }
                break;
        }
    }

    @Override
    public void onKey(int primaryCode, int[] keyCodes) {
            Log.v("KeyboardModel","onKey " + primaryCode);
        if(isMoose() && primaryCode == Keyboard.KEYCODE_CANCEL) {
            hideSoftInput(0, null);
            SMARTKeyboardService.getStoredInstance().broadcastCurrentKeyboardState();
        }

        if (primaryCode == '\n') {
            // When the editor allows an enter action, the field's editor action is performed and
            // the method returns, because handleEnterSpecialAction always returns true. Only with
            // IME_FLAG_NO_ENTER_ACTION set does '\n' fall through to the branches below.
            if ( (mInputEditorInfo.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != EditorInfo.IME_FLAG_NO_ENTER_ACTION) {
                boolean isSpecialReturn = handleEnterSpecialAction();
                finishInput();
                if (isSpecialReturn) {
                    return ;
                }
            }
            // tap on return , normal action continue
        }

        //在遇到WORD_SEPARATORS会把前面的内容输入edittext
        if (isWordSeparator(primaryCode)) {
            // The flag is true only while finishInput and sendKey run for a separator that ended a
            // word, so overriding hooks can tell the case apart.
            if (mComposing.length() > 0) {
                commitTyped();//这个方法会输入mComposing的内容并清空它
                wordCommittedBySeparator = true;
            }
            finishInput();
            sendKey(primaryCode);
            wordCommittedBySeparator = false;
        } else if (primaryCode == -37) {
            // change language key
            finishInput();
            handleChangeLanguage();

        } else if (primaryCode == -113) {
            // space long press: just for displaying the language switch dialog
            finishInput();
            handleWhiteSpaceLongPress();

        } else if (primaryCode == Keyboard.KEYCODE_DELETE) {
            handleBackspace();
        } else if (primaryCode == Keyboard.KEYCODE_SHIFT) {
            Log.d("KeyboardModel", "" + ShiftState.next());
            handleShift();
        } else if (primaryCode == Keyboard.KEYCODE_CANCEL) {
            handleClose();
            finishInput();
            return;
        } else if (primaryCode == -100) {
            // options long press
            finishInput();
            showOptionsMenu();
        } else if (primaryCode == Keyboard.KEYCODE_MODE_CHANGE && mKeyboardPresenter.isContainerViewSet()) {
            Log.d("KeyboardModel", "Changed keyboard 123 button pressed");
            // Determine whether we are in numeric or symbol mode.
            if (!canToggleKeyboards()) {
                Log.d("KeyboardModel", "Can't show keyboard");
                return;
            }
            // Leaving symbols passes the current shift state to the presenter before caps are
            // released.
            if (mCurKeyboard == KeyboardType.SYMBOLS || mCurKeyboard == KeyboardType.SYMBOLS_SHIFTED) {
                mKeyboardPresenter.setShifted(ShiftState.isShifted());
                // Release shift of the symbols Keyboard.
                ShiftState.releaseCaps();
                mCurKeyboard = KeyboardType.QWERTY;
                Log.d("KeyboardModel", "Change to qwerty");
            } else {
                mCurKeyboard = KeyboardType.SYMBOLS;
                Log.d("KeyboardModel", "Change to symbols");
            }

            switchKeyboardTo(mCurKeyboard);
            // Entering the symbols keyboard always starts unshifted.
            if (mCurKeyboard == KeyboardType.SYMBOLS) {
                ShiftState.releaseCaps();
                mKeyboardPresenter.setShifted(ShiftState.isShifted());
            }
            finishInput();

        } else {
            handleCharacter(primaryCode, keyCodes);
            // One-shot shift is dropped after each character, except on the shifted symbols
            // keyboard, which has its own toggle.
            if (KeyboardType.SYMBOLS_SHIFTED != mCurKeyboard) {
                releaseShift();
            }
        }
    }

    /**
     * Whether this runs on the iQM995 model with Android 11.
     */
    private boolean isMoose() {
        return SMARTBuild.MODEL == ModelType.iQM995 && Build.VERSION.SDK_INT == Build.VERSION_CODES.R;
    }

    private void handleWhiteSpaceLongPress() {
        if(keyboardSubTypeManager.changeLanguageEnabled()){
            // The list is copied. An empty list shows no dialog.
            ArrayList<String> languages = new ArrayList<>(keyboardSubTypeManager.getAvailableLanguages());

            if(languages.size() > 0 ) {
                // Each long press makes a new dialog manager, and hideSoftInput hides only the
                // latest one.
                mLanguageDialogManager = new LanguageDialogManager();
                mLanguageDialogManager.show(mContext, languages, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the index into the list shown in the dialog.
                        keyboardSubTypeManager.changeLanguage(which);
                    }
                });
            }
        }
    }

    // perform the editor action of the current field
    private boolean handleEnterSpecialAction() {
        InputConnection conn = mInputConnectionManager.getCurrentInputConnection();
        // actionId is set only with a custom action label; otherwise the action is in imeOptions.
        conn.performEditorAction(mInputEditorInfo.actionId != 0 ? mInputEditorInfo.actionId
                : mInputEditorInfo.imeOptions & EditorInfo.IME_MASK_ACTION);
        return true;
    }

    /**
     * 切换语言
     */
    protected void handleChangeLanguage() {
        if(keyboardSubTypeManager.changeLanguageEnabled()){
            keyboardSubTypeManager.changeLanguage();
        }

    }

    /**
     * Deletes the last composed character, or sends a delete key when nothing is composed.
     */
    protected void handleBackspace() {
        Log.d("KeyboardModel","handleBackspace in numeric keyboard");
        final int length = mComposing.length();
        // With more than one char, the last one is removed from the composing text. With exactly
        // one, the composing text is cleared and empty text committed. With none, a real delete
        // key is sent.
        if (length > 1) {
            mComposing.delete(length - 1, length);
            mInputConnectionManager.setComposingText(mComposing, 1);
        } else if (length > 0) {
            mComposing.setLength(0);
            mInputConnectionManager.commitText("", 0);
        } else {
            keyDownUp(KeyEvent.KEYCODE_DEL);
        }
        // The shift display is refreshed after every backspace.
        mKeyboardPresenter.setViewShifted(ShiftState.isShifted());
    }

    /**
     * Applies the shift state: shifts the qwerty view, or toggles between
     * the symbols and shifted symbols keyboards.
     */
    protected void handleShift() {
        if (!mKeyboardPresenter.isContainerViewSet()) {
            return;
        }

        // On qwerty shift only redraws. On symbols it swaps between the plain and shifted layouts,
        // using the same 500 debounce as the mode key.
        if (mCurKeyboard == KeyboardType.QWERTY) {
            // A simple change in the state covers it:
            mKeyboardPresenter.setViewShifted(ShiftState.isShifted());
        } else if (mCurKeyboard == KeyboardType.SYMBOLS) {
            if (!canToggleKeyboards()) {
                return;
            }
            // The shifted state is applied both before and after switchKeyboardTo, which drops the
            // cached container and selected key.
            mKeyboardPresenter.setShifted(ShiftState.isShifted());
            mCurKeyboard = KeyboardType.SYMBOLS_SHIFTED;
            switchKeyboardTo(mCurKeyboard);
            mKeyboardPresenter.setShifted(ShiftState.isShifted());
        } else if (mCurKeyboard == KeyboardType.SYMBOLS_SHIFTED) {
            if (!canToggleKeyboards()) {
                return;
            }
            ShiftState.releaseCaps();
            mKeyboardPresenter.setShifted(false);
            mCurKeyboard = KeyboardType.SYMBOLS;
            switchKeyboardTo(mCurKeyboard);
            mKeyboardPresenter.setShifted(false);
        }

    }

    /**
     * Trigger this method to close keyboard window.
     */
    @Override
    public void handleClose() {

        // Composed text is committed before hiding so it is not lost.
        commitTyped();

        requestHideSelf(0);

        mKeyboardPresenter.doKeyboardClosing();

    }

    protected void handleCharacter(int primaryCode, int[] keyCodes) {

        // Letters are uppercased only while the input view is shown and shifted.
        if (isInputViewShown()) {
            if (mKeyboardPresenter.isViewShifted()) {
                primaryCode = Character.toUpperCase(primaryCode);
            }
        }

        // Letters are composed only with prediction on. Everything else is committed immediately
        // as one char.
        if (isAlphabet(primaryCode) && mPredictionOn) {
            mComposing.append((char) primaryCode);
            mInputConnectionManager.setComposingText(mComposing, 1);
            updateShiftKeyState(mInputEditorInfo);
        } else {
            mInputConnectionManager.commitText(String.valueOf((char) primaryCode), 1);
            updateShiftKeyState(mInputEditorInfo);
        }
    }
}

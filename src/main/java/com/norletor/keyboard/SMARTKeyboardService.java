/*
 * Runs an input method service that builds the keyboard model, presenter, view manager, subtype
 * manager and candidate view in onCreate, then forwards framework callbacks to that model. Binding
 * and start/restart calls arrive through InputMethodImpl, and session calls arrive through
 * InputMethodSessionImpl. Text edits go through getCurrentInputConnection, which prefers the
 * connection set by setStartedInputConnection and falls back to the one captured in bindInput;
 * when both are null, each edit is skipped and getCursorCapsMode returns 0. Extracted-text updates
 * are matched to the latest request by a counter token. Keyboard visibility is sent as a broadcast
 * Intent on create, destroy, show, hide and toggle.
 */
package com.norletor.keyboard;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Rect;
import android.inputmethodservice.AbstractInputMethodService;
import android.os.Bundle;
import android.os.IBinder;
import android.os.ResultReceiver;
import android.text.InputType;
import android.text.Spannable;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.WindowManager;
import android.view.inputmethod.CompletionInfo;
import android.view.inputmethod.CursorAnchorInfo;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputBinding;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.InputMethodSubtype;

import com.norletor.keyboard.interfaces.ICandidateView;
import com.norletor.keyboard.interfaces.IDisplayManager;
import com.norletor.keyboard.interfaces.IDraggableKeyboardManager;
import com.norletor.keyboard.interfaces.IInputConnectionManager;
import com.norletor.keyboard.interfaces.IInputMethodServiceManager;
import com.norletor.keyboard.interfaces.IKeyboardContainerFactory;
import com.norletor.keyboard.interfaces.IKeyboardModel;
import com.norletor.keyboard.interfaces.IKeyboardPresenter;
import com.norletor.keyboard.interfaces.IKeyboardSubTypeManager;
import com.norletor.keyboard.keyboards.InputEditorInfoSettingsMemento;
import com.norletor.keyboard.managers.DisplayManager;
import com.norletor.keyboard.managers.DraggableKeyboardManager;
import com.norletor.keyboard.managers.InputMethodServiceManager;
import com.norletor.keyboard.managers.KeyboardSubTypeManager;
import com.norletor.keyboard.managers.SystemTimeManager;
import com.norletor.keyboard.models.KeyboardModelWithChinese;
import com.norletor.keyboard.presenters.KeyboardPresenter;
import com.norletor.keyboard.views.ExtractEditText;

import java.util.List;

/**
 * Acts both as the framework service and as the connection and state-broadcast object handed to
 * the model, so the model writes text and reports visibility through this instance.
 */
public class SMARTKeyboardService extends AbstractInputMethodService implements IInputConnectionManager,
        IKeyboardStateBroadcaster {
    /**
     * Input connection that we have currently bound. This is only set at the
     * point of binding and may become invalid if the input target has changed.
     * 
     */
    private InputConnection mInputConnection;

    /**
     * The current connection that should be used. It may be the same as
     * mInputConnection, but will be null or replaced if mInputConnection is no
     * longer valid. It is the connection passed along in start/restartInput.
     */
    private InputConnection mStartedInputConnection;

    /**
     * Input binding that we have currently bound; cleared on unbind.
     */
    private InputBinding mInputBinding;

    /**
     * Taken from the container factory in onCreate; setSuggestions pushes each new list into it.
     */
    private ICandidateView candidateView;
    /**
     * Last list given to setSuggestions, kept by reference; it stays null until the first call,
     * and pickSuggestionManually indexes into it.
     */
    private List<String> suggestions;
    private IKeyboardModel mKeyboardModel;
    private LayoutInflater mInflater;
    /**
     * Set at the end of wiring in onCreate and never cleared here; getStoredInstance returns null
     * before that, so getContext must only be called after onCreate has run.
     */
    private static SMARTKeyboardService instance;
    /**
     * Built with this service at construction, registered in onCreate and unregistered in
     * onDestroy.
     */
    private SoftKeyboardStateReceiver sendStateReceiver = new SoftKeyboardStateReceiver(this);
    /**
     * Starts at 0 and is incremented for each extracted-text request, so the first request carries
     * token 1; onUpdateExtractedText drops any update whose token differs from the current value.
     */
    private int mExtractedToken;

    @Override
    public void onCreate() {
        // The wiring order matters: the subtype manager is registered on the view manager before
        // the presenter exists, and the presenter is registered on both the view manager and the
        // model only after all three are built.
        super.onCreate();
        mInflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        IDisplayManager displayManager = new DisplayManager(windowManager, this);
        IDraggableKeyboardManager keyboardViewManager = new DraggableKeyboardManager(displayManager, this);
        IKeyboardSubTypeManager keyboardSubTypeManager = new KeyboardSubTypeManager(this.getApplicationContext());
        keyboardViewManager.registerSubtypeManager(keyboardSubTypeManager);
        IKeyboardContainerFactory keyboardContainerFactory = new KeyboardContainerFactory(mInflater,
                keyboardViewManager,
                this);
        IInputMethodServiceManager inputMethodServiceManager = new InputMethodServiceManager(this);
        // The model gets its own empty StringBuilder, a system-time source, and the same display
        // and subtype managers that the view side uses.
        mKeyboardModel = new KeyboardModelWithChinese(this, inputMethodServiceManager, this,
                new StringBuilder(),
                new SystemTimeManager(), displayManager, keyboardSubTypeManager);
        IKeyboardPresenter keyboardPresenter = new KeyboardPresenter(keyboardViewManager, mKeyboardModel,
                keyboardContainerFactory);
        // Without these two registrations, neither the view manager nor the model would have a
        // presenter to call back.
        keyboardViewManager.registerPresenter(keyboardPresenter);
        mKeyboardModel.registerPresenter(keyboardPresenter);
        SMARTKeyboardService.instance = this;
        // The candidate view comes from the same factory that builds the keyboard containers, and
        // it is given this service.
        candidateView = keyboardContainerFactory.getCandidateView();
        candidateView.setService(this);

        // mKeyboardModel is already set at this point, so the first broadcast reports the model's
        // real isInputViewShown value rather than the false fallback.
        broadcastCurrentKeyboardState();
        IntentFilter inputFilter = new IntentFilter("com.android.systemui.notification.SEND_SOFT_KEYBOARD_STATE");
        this.registerReceiver(sendStateReceiver, inputFilter);
    }

    @Override
    public void onDestroy() {
        // The receiver is unregistered before the final broadcast, and "not shown" is sent
        // whatever the model's state.
        unregisterReceiver(sendStateReceiver);
        broadcastKeyboardState(false);
        super.onDestroy();
    }

    /**
     * Returns silently for a null list or an index at or past the end; for example, index 3 on a
     * three-item list commits nothing. Otherwise the chosen string goes to the model's
     * commitSuggestion.
     */
    public void pickSuggestionManually(int index) {
        if (suggestions == null || index >= suggestions.size())
            return;

        String suggestion = suggestions.get(index);
        mKeyboardModel.commitSuggestion(suggestion);
    }

    public static SMARTKeyboardService getStoredInstance() {
        return SMARTKeyboardService.instance;
    }

    /**
     * Throws a NullPointerException if no instance has been stored yet.
     */
    public static Context getContext() {
        return SMARTKeyboardService.getStoredInstance().getApplicationContext();
    }

    @Override
    public AbstractInputMethodImpl onCreateInputMethodInterface() {
        return new InputMethodImpl();
    }

    @Override
    public AbstractInputMethodSessionImpl onCreateInputMethodSessionInterface() {
        return new InputMethodSessionImpl();
    }

    public void onCurrentInputMethodSubtypeChanged(InputMethodSubtype subtype) {
    }

    public void onDisplayCompletions(CompletionInfo[] completions) {
    }

    /**
     * An editor whose inputType is TYPE_NULL makes the model request a hide with HIDE_NOT_ALWAYS;
     * processExtractedText calls this only when restarting.
     */
    public void onExtractingInputChanged(EditorInfo ei) {
        if (ei.inputType == InputType.TYPE_NULL) {
            mKeyboardModel.requestHideSelf(InputMethodManager.HIDE_NOT_ALWAYS);
        }
    }

    /**
     * Copies a selection made in the extract view onto the application's text.
     */
    public void onExtractedSelectionChanged(int start, int end) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ic.setSelection(start, end);
        }
    }

    /**
     * Collapses the cursor to start, then deletes end − start characters after it; for start 4 and
     * end 9, the cursor moves to 4 and five characters are removed.
     */
    public void onExtractedDeleteText(int start, int end) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ic.setSelection(start, start);
            ic.deleteSurroundingText(0, end - start);
        }
    }

    /**
     * Marking the range as composing and then committing replaces exactly that range; cursor
     * position 1 leaves the caret just after the new text.
     */
    public void onExtractedReplaceText(int start, int end, CharSequence text) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ic.setComposingRegion(start, end);
            ic.commitText(text, 1);
        }
    }

    public void onExtractedTextClicked() {
        mKeyboardModel.onExtractedTextClicked();
    }

    /**
     * If the editor refuses the selection, nothing else is tried.
     */
    public void onExtractedSetSpan(Object span, int start, int end, int flags) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            if (!ic.setSelection(start, end)) {
                return;
            }

            // Existing spans are returned with the text. The new span covers the whole selection,
            // and recommitting it over the same range writes it back. Text that is not Spannable
            // is left untouched.
            CharSequence text = ic.getSelectedText(InputConnection.GET_TEXT_WITH_STYLES);
            if (text instanceof Spannable) {
                ((Spannable) text).setSpan(span, 0, text.length(), flags);
                ic.setComposingRegion(start, end);
                ic.commitText(text, 1);
            }
        }
    }

    /**
     * Each key callback returns the model's result, and that result tells the framework whether
     * the event was consumed.
     */
    @Override
    public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
        return mKeyboardModel.onKeyMultiple(keyCode, repeatCount, event);
    }

    public void onViewClicked(boolean focusChanged) {
    }

    public void onUpdateCursor(Rect newCursor) {
    }

    public void onAppPrivateCommand(String action, Bundle data) {
    }

    /**
     * Stale updates from an earlier request are ignored, and a null text leaves the model's
     * extracted text unchanged.
     */
    public void onUpdateExtractedText(int token, ExtractedText text) {
        if (mExtractedToken != token) {
            return;
        }

        if (text != null) {
            mKeyboardModel.setExtractedText(text);
        }
    }

    /**
     * Does work only when an extract view exists and initialize is true; otherwise it returns null
     * without touching the view.
     */
    @Override
    public ExtractedText processExtractedText(ExtractEditText eet, EditorInfo ei, boolean initialize,
            boolean restarting) {
        ExtractedText extractedText = null;
        if (eet != null && initialize) {
            // The counter is bumped before the request is built, so updates still in flight for
            // the previous token are dropped.
            mExtractedToken++;
            ExtractedTextRequest req = new ExtractedTextRequest();
            req.token = mExtractedToken;
            // The monitor flag asks the editor to keep sending updates through updateExtractedText
            // after this first snapshot.
            req.flags = InputConnection.GET_EXTRACTED_TEXT_MONITOR;
            // These are hints capping the snapshot at 10 lines and 10000 characters.
            req.hintMaxLines = 10;
            req.hintMaxChars = 10000;
            InputConnection ic = getCurrentInputConnection();
            extractedText = ic == null ? null : ic.getExtractedText(req,
                    InputConnection.GET_EXTRACTED_TEXT_MONITOR);
            // A missing connection or snapshot is only logged; the view below is then disabled and
            // emptied instead of failing.
            if (extractedText == null || ic == null) {
                Log.e("SMARTKeyboard:IME",
                        "Unexpected null in startExtractingText : mExtractedText = " + extractedText
                                + ", input connection = " + ic);
            }

            // finishInternalChanges sits in finally, so the internal-change bracket closes even if
            // a setter throws.
            try {
                eet.startInternalChanges();
                int inputType = ei.inputType;
                // A text class with the IME multi-line flag also gets the plain multi-line flag,
                // so the extract view accepts several lines just as the target editor does.
                if ((inputType & InputType.TYPE_MASK_CLASS) == InputType.TYPE_CLASS_TEXT
                        && (inputType & InputType.TYPE_TEXT_FLAG_IME_MULTI_LINE) != 0) {
                    inputType |= InputType.TYPE_TEXT_FLAG_MULTI_LINE;
                }
                eet.setInputType(inputType);
                eet.setHint(ei.hintText);
                if (extractedText != null) {
                    eet.setEnabled(true);
                    eet.setExtractedText(extractedText);
                } else {
                    eet.setEnabled(false);
                    eet.setText("");
                }
            } finally {
                eet.finishInternalChanges();
            }

            // On restart, an editor that became TYPE_NULL triggers a hide request.
            if (restarting) {
                onExtractingInputChanged(ei);
            }
        }

        return extractedText;
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {

        return mKeyboardModel.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        return mKeyboardModel.onKeyUp(keyCode, event);
    }

    @Override
    public boolean onKeyLongPress(int keyCode, KeyEvent event) {
        return mKeyboardModel.onKeyLongPress(keyCode, event);
    }

    @Override
    public void sendKeyEvent(KeyEvent event) {
        InputConnection inputConnection = getCurrentInputConnection();
        if (inputConnection != null) {
            inputConnection.sendKeyEvent(event);
        }
    }

    @Override
    public void commitText(CharSequence textToSet, int newCursorCaretPosition) {
        InputConnection inputConnection = getCurrentInputConnection();
        if (inputConnection != null) {
            inputConnection.commitText(textToSet, newCursorCaretPosition);
        }

    }

    /**
     * 0 means no caps mode when nothing is connected.
     */
    @Override
    public int getCursorCapsMode(int reqModes) {
        InputConnection inputConnection = getCurrentInputConnection();
        return inputConnection == null ? 0 : inputConnection.getCursorCapsMode(reqModes);
    }

    @Override
    public void setComposingText(CharSequence text, int newCursorPosition) {
        InputConnection inputConnection = getCurrentInputConnection();
        if (inputConnection != null) {
            inputConnection.setComposingText(text, newCursorPosition);
        }

    }

    /**
     * Receives the framework's bind, start, show and hide calls and routes them to the model or to
     * the shared connection fields.
     */
    public class InputMethodImpl extends AbstractInputMethodImpl {

        /**
         * Only the first token is kept; later tokens are ignored while the model holds one.
         */
        public void attachToken(IBinder token) {
            if (mKeyboardModel.getToken() == null) {
                mKeyboardModel.setToken(token);
            }
        }

        /**
         * Stores the binding's connection as the fallback; getCurrentInputConnection can still
         * return a started connection set earlier, and fullscreen mode is reported to whichever
         * one it returns.
         */
        public void bindInput(InputBinding binding) {
            mInputBinding = binding;
            mInputConnection = binding.getConnection();
            Log.v("SMARTKeyboard:IME",
                    "bindInput(): binding=" + binding + " ic=" + mInputConnection);
            InputConnection ic = getCurrentInputConnection();
            if (ic != null) {
                ic.reportFullscreenMode(mKeyboardModel.isFullscreenMode());
            }
        }

        /**
         * Clears only the bind-time fields; mStartedInputConnection is left alone, so isConnected
         * can stay true until clearStartedInputConnection is called.
         */
        public void unbindInput() {
            Log.v("SMARTKeyboard:IME",
                    "unbindInput(): binding=" + mInputBinding + " ic=" + mInputConnection);
            mKeyboardModel.setInputStarted(false);
            mInputBinding = null;
            mInputConnection = null;
        }

        public void startInput(InputConnection inputConnection, EditorInfo attribute) {
            Log.v("SMARTKeyboard:IME",
                    "startInput(): editor=" + attribute.actionId);
            Log.v("SMARTKeyboard:IME",
                    "startInput(): editor=" + attribute.imeOptions);
            // The editor info is normalized, and the shared memento gets the current resources,
            // before the model starts input; restartInput repeats these steps but passes true for
            // restarting.
            mKeyboardModel.normalizeEditorInfo(attribute);
            InputEditorInfoSettingsMemento.setResources(getResources());

            mKeyboardModel.doStartInput(inputConnection, attribute, false);

        }

        public void restartInput(InputConnection inputConnection, EditorInfo attribute) {
            Log.v("SMARTKeyboard:IME",
                    "restartInput(): editor=" + attribute.actionId);
            Log.v("SMARTKeyboard:IME",
                    "startInput(): editor=" + attribute.imeOptions);
            mKeyboardModel.normalizeEditorInfo(attribute);
            InputEditorInfoSettingsMemento.setResources(getResources());
            mKeyboardModel.doStartInput(inputConnection, attribute, true);
        }

        /**
         * The broadcast follows the model call, so it reports the state after the hide or show.
         */
        public void hideSoftInput(int flags, ResultReceiver resultReceiver) {
            mKeyboardModel.hideSoftInput(flags, resultReceiver);
            broadcastCurrentKeyboardState();
        }

        public void showSoftInput(int flags, ResultReceiver resultReceiver) {
            mKeyboardModel.showSoftInput(flags, resultReceiver);
            broadcastCurrentKeyboardState();
        }

        /**
         * Forwards to onCurrentInputMethodSubtypeChanged, whose body is empty.
         */
        public void changeInputMethodSubtype(InputMethodSubtype subtype) {
            onCurrentInputMethodSubtypeChanged(subtype);
        }

    }

    /**
     * The same list is stored for pickSuggestionManually and shown in the candidate view, so both
     * use matching indexes.
     */
    @Override
    public void setSuggestions(List<String> suggestions) {
        this.suggestions = suggestions;
        candidateView.setSuggestions(suggestions);
    }

    /**
     * True if either the bind-time connection or the started connection is present.
     */
    @Override
    public boolean isConnected() {
        return mInputConnection != null || mStartedInputConnection != null;
    }

    @Override
    public void finishComposingText() {
        InputConnection inputConnection = getCurrentInputConnection();
        if (inputConnection != null) {
            inputConnection.finishComposingText();
        }
    }

    /**
     * With a connection, wraps the model's commitTyped (run only when composingLength is positive)
     * and the commit of committedText in one batch, so the editor receives them as a single edit;
     * without a connection, the method does nothing at all.
     */
    @Override
    public void doBatchEdit(int composingLength, CharSequence committedText) {
        InputConnection ic = getCurrentInputConnection();
        if (ic != null) {
            ic.beginBatchEdit();

            if (composingLength > 0) {
                mKeyboardModel.commitTyped();
            }

            ic.commitText(committedText, 1);
            ic.endBatchEdit();
        }
    }

    /**
     * The started connection comes from start/restartInput and wins over the bind-time one.
     */
    @Override
    public InputConnection getCurrentInputConnection() {
        InputConnection ic = mStartedInputConnection;
        if (ic != null) {
            return ic;
        }
        return mInputConnection;
    }

    @Override
    public void setStartedInputConnection(InputConnection startedInputConnection) {
        mStartedInputConnection = startedInputConnection;
    }

    @Override
    public void clearStartedInputConnection() {
        mStartedInputConnection = null;
    }

    /**
     * Falls back to false while the model is still null.
     */
    @Override
    public void broadcastCurrentKeyboardState() {
        broadcastKeyboardState(mKeyboardModel != null ? mKeyboardModel.isInputViewShown() : false);
    }

    /**
     * The visibility goes out as the boolean extra "state".
     */
    private void broadcastKeyboardState(boolean shown) {
        Intent i = new Intent("com.android.systemui.notification.SOFT_KEYBOARD");
        i.putExtra("state", shown);
        sendBroadcast(i);
    }

    /**
     * Receives per-session editor events; each handler here except toggleSoftInput and the two
     * empty ones returns early when the session is not enabled.
     */
    public class InputMethodSessionImpl extends AbstractInputMethodSessionImpl {

        public void finishInput() {
            if (!isEnabled()) {
                return;
            }

            Log.v("SMARTKeyboard:IME", "finishInput() in " + this);

            mKeyboardModel.doFinishInput();
        }

        public void displayCompletions(CompletionInfo[] completions) {
            if (!isEnabled()) {
                return;
            }

            // Completions are stored on the model before the service's own hook, whose body is
            // empty, is called.
            mKeyboardModel.setCurCompletions(completions);
            onDisplayCompletions(completions);
        }

        public void updateExtractedText(int token, ExtractedText text) {
            if (!isEnabled()) {
                return;
            }

            onUpdateExtractedText(token, text);
        }

        public void updateSelection(int oldSelStart, int oldSelEnd, int newSelStart, int newSelEnd,
                int candidatesStart, int candidatesEnd) {
            if (!isEnabled()) {
                return;
            }

            mKeyboardModel.onUpdateSelection(oldSelStart, oldSelEnd, newSelStart, newSelEnd,
                    candidatesStart, candidatesEnd);
        }

        public void viewClicked(boolean focusChanged) {
            if (!isEnabled()) {
                return;
            }

            onViewClicked(focusChanged);
        }

        public void updateCursor(Rect newCursor) {
            if (!isEnabled()) {
                return;
            }

            onUpdateCursor(newCursor);
        }

        public void appPrivateCommand(String action, Bundle data) {
            if (!isEnabled()) {
                return;
            }

            onAppPrivateCommand(action, data);
        }

        /**
         * Not gated by isEnabled; after the model toggles, the new visibility is broadcast.
         */
        @Override
        public void toggleSoftInput(int showFlags, int hideFlags) {
            mKeyboardModel.onToggleSoftInput(showFlags, hideFlags);
            broadcastCurrentKeyboardState();
        }

        @Override
        public void updateCursorAnchorInfo(CursorAnchorInfo cursorAnchorInfo) {
        }

        /**
         * The keyboard removes its own window on hide, so there is no surface to drop.
         */
        @Override
        public void removeImeSurface() {
        }

    }
}

/*
 * Builds the on-screen keyboard containers for the input method. Each request turns a keyboard
 * type and a pixel size into a LatinKeyboard loaded from an XML layout. It then wraps that
 * keyboard in a freshly inflated draggable container that holds a keyboard view and a candidate
 * strip. The last container built for qwerty, symbols and shifted symbols is kept in fields until
 * clearKeyboards drops them. Qwerty containers share one candidate view, created in the
 * constructor and exposed through getCandidateView, while every other type gets its own.
 */
package com.norletor.keyboard;

import android.content.Context;
import android.inputmethodservice.Keyboard;
import android.inputmethodservice.KeyboardView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;

import com.norletor.keyboard.interfaces.ICandidateView;
import com.norletor.keyboard.interfaces.IDraggableKeyboardManager;
import com.norletor.keyboard.interfaces.IDraggableView;
import com.norletor.keyboard.interfaces.IKeyboardContainerFactory;
import com.norletor.keyboard.interfaces.IKeyboardContainerView;
import com.norletor.keyboard.interfaces.IKeyboardView;
import com.norletor.keyboard.interfaces.ITypedKeyboard;
import com.norletor.keyboard.keyboards.LatinKeyboard;
import com.norletor.keyboard.states.KeyboardType;
import com.norletor.keyboard.views.CandidateView;
import com.norletor.keyboard.views.DraggableKeyboardView;

public class KeyboardContainerFactory implements IKeyboardContainerFactory {

	private final static String TAG = KeyboardContainerFactory.class.getSimpleName();

	private LayoutInflater mInflater;
	private IDraggableKeyboardManager mDraggableKeyboardManager;
	private Context mContext;

	private IKeyboardContainerView mQwertyKeyboardView = null;
	private IKeyboardContainerView mSymbolsKeyboardView = null;
	private IKeyboardContainerView mSymbolsShiftedKeyboardView = null;
	
	/**
	 * This candidate strip is shared by all qwerty containers, so suggestions written to it
	 * through getCandidateView show in whichever qwerty container is current.
	 */
	private ICandidateView qwertyCandidateView;
	
	public KeyboardContainerFactory(LayoutInflater inflater,
			IDraggableKeyboardManager keyboardManager, Context context) {
		mInflater = inflater;
		mDraggableKeyboardManager = keyboardManager;
		mContext = context;
		qwertyCandidateView = new CandidateView(context);
	}

	@Override
	public IKeyboardContainerView getKeyboardContainerView(
			KeyboardType keyboardType,
			KeyboardView.OnKeyboardActionListener keyboardListener, int width, int height) {

		Log.d(TAG, "keyboardType: " + keyboardType);
		Log.d(TAG, "width: " + width);
		Log.d(TAG, "height: " + height);

		Keyboard keyboard;

		// Types without a case reach the default branch and yield null, so callers must handle a
		// missing container.
		switch (keyboardType) {
		case NUMERIC:
			// Only the numeric keyboard is tagged with its type through ITypedKeyboard, and its
			// container is stored in the symbols slot, replacing any symbols container held there.
			keyboard = new LatinKeyboard(mContext, R.xml.numeric, width, height);
			((ITypedKeyboard) keyboard).setKeyboardType(KeyboardType.NUMERIC);
			mSymbolsKeyboardView = createView(keyboard, keyboardListener,
					keyboardType);
			return mSymbolsKeyboardView;

		case SYMBOLS:
			keyboard = new LatinKeyboard(mContext, R.xml.symbols, width, height);
			mSymbolsKeyboardView = createView(keyboard, keyboardListener,
					keyboardType);
			return mSymbolsKeyboardView;

		case SYMBOLS_SHIFTED:
			keyboard = new LatinKeyboard(mContext, R.xml.symbols_shift, width,
					height);
			mSymbolsShiftedKeyboardView = createView(keyboard,
					keyboardListener, keyboardType);
			return mSymbolsShiftedKeyboardView;

		case QWERTY:	
			// The qwerty layout resource comes from the active input subtype, so rebuilding after
			// a subtype change can load a different layout.
			int layoutResId = mDraggableKeyboardManager.getSubtypeManager().getKeyboardLayoutResIdFromSubtypeExtras(mContext);
			keyboard = new LatinKeyboard(mContext, layoutResId, width, height);
			mQwertyKeyboardView = createView(keyboard, keyboardListener,
					keyboardType);
			return mQwertyKeyboardView;
			
		case HANGUL_SHIFTED:
			keyboard = new LatinKeyboard(mContext, R.xml.qwerty_ko_shifted, width,
					height);
			// Shifted Hangul containers are returned without being kept in any field.
			return createView(keyboard, keyboardListener, keyboardType);

		default:
			return null;
		}

	}

	@Override
	public void clearKeyboards() {
		// The shared qwerty candidate view is not cleared, so the next qwerty container reuses the
		// same strip.
		mQwertyKeyboardView = null;
		mSymbolsKeyboardView = null;
		mSymbolsShiftedKeyboardView = null;
	}

	private IKeyboardContainerView createView(Keyboard keyboard,
			KeyboardView.OnKeyboardActionListener keyboardListener, KeyboardType keyboardType) {

		// Both layouts are inflated with no parent on every call, so each container is a new view
		// tree whose root must implement IKeyboardContainerView and IDraggableView, or the casts
		// throw.
		IKeyboardContainerView containerView = (IKeyboardContainerView) mInflater
				.inflate(R.layout.draggable_container_view, null);
		((IDraggableView) containerView)
				.registerKeyboardManager(mDraggableKeyboardManager);
		// This layout must inflate a DraggableKeyboardView, because the listener and keyboard are
		// set through that concrete class below.
		IKeyboardView keyboardView = (IKeyboardView) mInflater.inflate(
				R.layout.draggable_keyboard_view, null);
		ICandidateView candidateView = null;
		
		// Non-qwerty containers get a new candidate view each time, while qwerty reuses the shared
		// one and recreates it only if the field is null.
		if (keyboardType != KeyboardType.QWERTY) {
			candidateView = new CandidateView(mContext);	
		} else {
			/* Reuse originally created candidate view */
			if (qwertyCandidateView == null) {
				qwertyCandidateView = new CandidateView(mContext);
			}
			
			candidateView = qwertyCandidateView;
		}

		// The candidate view and the keyboard view are attached to the container before the
		// listener and the keyboard are set on the keyboard view.
		containerView.setCandidateView(candidateView);
		containerView.setKeyboardView((View) keyboardView);
		((DraggableKeyboardView) keyboardView)
				.setOnKeyboardActionListener(keyboardListener);
		((DraggableKeyboardView) keyboardView).setKeyboard(keyboard);
		
		return containerView;
	}

	@Override
	public ICandidateView getCandidateView() {
		return qwertyCandidateView;
	}
}

package com.norletor.keyboard;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Answers a request for the soft keyboard state by having the broadcaster send it.
 */
public class SoftKeyboardStateReceiver extends BroadcastReceiver {
    private final IKeyboardStateBroadcaster mBroadcaster;

    public SoftKeyboardStateReceiver(IKeyboardStateBroadcaster broadcaster) {
        mBroadcaster = broadcaster;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("com.android.systemui.notification.SEND_SOFT_KEYBOARD_STATE".equals(intent.getAction())) {
            mBroadcaster.broadcastCurrentKeyboardState();
        }
    }
}

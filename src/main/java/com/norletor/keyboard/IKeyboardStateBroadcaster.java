/*
 * Declares the one callback for publishing the current keyboard state.
 */
package com.norletor.keyboard;

interface IKeyboardStateBroadcaster {
	void broadcastCurrentKeyboardState();
}

/*
 * Returns the wall-clock time in milliseconds since the epoch.
 */
package com.norletor.keyboard.managers;

import com.norletor.keyboard.interfaces.ISystemTimeManager;

public class SystemTimeManager implements ISystemTimeManager {
	@Override
	public long getCurrentSystemTime() {
		return System.currentTimeMillis();
	}
}

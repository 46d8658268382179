/*
 * Declares a source of the current system time as a long.
 */
package com.norletor.keyboard.interfaces;

public interface ISystemTimeManager {
    long getCurrentSystemTime();
}

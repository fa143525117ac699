/*
 * Declares a start and stop pair that take no arguments.
 */
package com.garletia.mule.debugger.server;

public interface DebuggerMuleNotificationHandler
{
    void start();

    void stop();
}

/*
 * Callbacks the handler invokes after it changes its breakpoint set.
 */
package com.garletia.mule.debugger.server;

import com.garletia.mule.debugger.commons.Breakpoint;

public interface BreakpointNotificationListener
{
    void onBreakpointRemoved(Breakpoint breakpoint);

    void onBreakpointAdded(Breakpoint breakpoint);
}

/*
 * Keeps the breakpoint set and tells registered listeners each time one is added or removed.
 * Lookups wrap a processor path string in ProcessorPath and test it against each stored
 * breakpoint's path, filtering by type: flow lookups return the first match, inner-processor
 * lookups collect all matches.
 */
package com.garletia.mule.debugger.server;

import com.garletia.mule.debugger.commons.Breakpoint;
import com.garletia.mule.debugger.commons.BreakpointType;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ApplicationBreakpointHandler
{
    /**
     * Held in a HashSet, so adding a breakpoint equal to one already stored keeps a single copy,
     * yet listeners are still notified each time.
     */
    private Set<Breakpoint> breakpoints;
    private List<BreakpointNotificationListener> listeners = new ArrayList<BreakpointNotificationListener>();

    public ApplicationBreakpointHandler()
    {
        this.breakpoints = new HashSet<Breakpoint>();
    }

    public Breakpoint searchFlowBreakpointOn(String processorPath)
    {
        ProcessorPath path = new ProcessorPath(processorPath);
        for (Breakpoint breakpoint : breakpoints)
        {
            // HashSet iteration order is unspecified, so if several flow breakpoints match, which
            // one returns is not fixed; null means none matched.
            if (breakpoint.getType() == BreakpointType.MULE_FLOW && path.matches(breakpoint.getPath()))
            {
                return breakpoint;
            }
        }
        return null;
    }

    public List<Breakpoint> searchInternalMessageProcessorBreakpointOn(String processorPath)
    {
        List<Breakpoint> result = new ArrayList<Breakpoint>();
        ProcessorPath path = new ProcessorPath(processorPath);
        for (Breakpoint breakpoint : breakpoints)
        {
            if (breakpoint.getType() == BreakpointType.INNER_MESSAGE_PROCESSOR && path.matches(breakpoint.getPath()))
            {
                result.add(breakpoint);
            }
        }
        return result;
    }

    /**
     * Returns the live set, so changes made through it skip listener notification.
     */
    public Set<Breakpoint> getBreakpoints()
    {
        return breakpoints;
    }

    public void addListener(BreakpointNotificationListener notificationListener)
    {
        listeners.add(notificationListener);
    }

    public void removeListener(BreakpointNotificationListener notificationListener)
    {
        listeners.remove(notificationListener);
    }

    public void removeBreakpoint(Breakpoint breakpoint)
    {
        // Listeners are notified even when the breakpoint was not present.
        this.breakpoints.remove(breakpoint);
        for (BreakpointNotificationListener notificationListener : listeners)
        {
            notificationListener.onBreakpointRemoved(breakpoint);
        }
    }

    public void addBreakpoint(Breakpoint breakpoint)
    {
        this.breakpoints.add(breakpoint);
        for (BreakpointNotificationListener notificationListener : listeners)
        {
            notificationListener.onBreakpointAdded(breakpoint);
        }
    }

}

// Stand-in for the older-generation host's org.mule.NonBlockingVoidMuleEvent: called members only.
package org.mule;

/** Marker returned by a processor whose response comes later through the reply-to handler. */
public final class NonBlockingVoidMuleEvent {
    /**
     * Unlike the host's class, this stub is not a MuleEvent.
     */
    private static final NonBlockingVoidMuleEvent INSTANCE = new NonBlockingVoidMuleEvent();
    private NonBlockingVoidMuleEvent() { }
    public static NonBlockingVoidMuleEvent getInstance() { return INSTANCE; }
}

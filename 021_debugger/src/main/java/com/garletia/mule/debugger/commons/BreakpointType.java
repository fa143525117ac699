/*
 * Kinds of breakpoint the handler can filter lookups by.
 */
package com.garletia.mule.debugger.commons;

public enum BreakpointType
{
    MULE_FLOW,
    INNER_MESSAGE_PROCESSOR
}

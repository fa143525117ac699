/*
 * Declares a public class with no fields or methods.
 */
package com.garletia.mule.debugger.server;

public class BreakpointManager {
}

/*
 * Chooses the notification handler. The analyzer variant is used when the JVM system property
 * mule.analyzer.enabled is "true" (case-insensitive); an unset or other value selects the
 * breakpoint debugger. The breakpoint handler and action handler are passed only to the debugger
 * variant.
 */
package com.garletia.mule.debugger.server;

public class MuleNotificationDebuggerHandlerFactory {

  public MuleNotificationHandler createNotificationHandler(DebuggerClientConnectionHandler debuggerClientConnectionHandler, BreakpointHandler breakpointHandler, DebuggerManagerImpl actionHandler,
                                                              DebuggerEventFactory eventFactory) {
    boolean analyzer = Boolean.getBoolean("mule.analyzer.enabled");
    if (analyzer)
      return new MuleNotificationAnalyzerHandlerImpl(debuggerClientConnectionHandler, eventFactory);
    else
      return new MuleNotificationDebuggerHandlerImpl(breakpointHandler, actionHandler, debuggerClientConnectionHandler);
  }

}

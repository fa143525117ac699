/*
 * Keeps the client's breakpoints grouped by application name and decides whether an intercepted
 * event at a component location should pause. A breakpoint's condition is evaluated in a debugging
 * context built from the event, and a condition that fails or gives a non-boolean result counts as
 * a hit. The handler registers itself with the client connection handler when created. When the
 * client disconnects, it forgets all breakpoints and the exception-breakpoint flag.
 */
package com.garletia.mule.debugger.handler.impl;

import com.garletia.mule.debugger.client.IDebuggerClientConnectionHandler;
import com.garletia.mule.debugger.client.IDebuggerClientConnectionListener;
import com.garletia.mule.debugger.dto.Breakpoint;
import com.garletia.mule.debugger.server.impl.MuleDebuggingContext;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.el.MuleExpressionLanguage;
import org.mule.runtime.api.interception.InterceptionEvent;
import org.mule.runtime.api.metadata.DataType;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.transformation.TransformationService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Handler of the breakpoints given by client.
 *
 */
public class BreakpointHandler implements IDebuggerClientConnectionListener {

  private static final Logger logger = LoggerFactory.getLogger(BreakpointHandler.class);

  /**
   * Holds one ApplicationBreakpointHandler per application name, created on the first
   * addBreakpoint for that name.
   */
  private final Map<String, ApplicationBreakpointHandler> breakpointsByApp = new HashMap<>();
  /**
   * Set by the client; the notification handler reads it to decide whether to pause on processors
   * that fail with an exception.
   */
  private boolean exceptionBreakpoint = false;

  /**
   * Private, so instances come only from create, which also subscribes them to connection events.
   */
  private BreakpointHandler() {

  }

  public static BreakpointHandler create(IDebuggerClientConnectionHandler clientConnectionHandler) {
    BreakpointHandler result = new BreakpointHandler();
    // Registering as a listener is what lets onClientDisconnected reset the state.
    clientConnectionHandler.addListener(result);
    return result;
  }



  /**
   * Check if there is a breakpoint on the graph position of the event, and if there is one, it evaluates the conditional
   * associated.
   *
   * @return {@code true} if there is a breakpoint on the location and it has no condition or its condition is
   *         satisfied. {@code false} if there is no breakpoint or its condition is not accomplished.
   */
  public boolean isBreakpointOn(MuleExpressionLanguage muleExpressionLanguage, InterceptionEvent interceptionEvent,
                                ComponentLocation componentLocation, String appName,
                                TransformationService transformationService) {
    // Starts false, so an unknown app, a location with no matching breakpoint, or a condition
    // evaluating to false means no pause.
    Boolean result = false;
    ApplicationBreakpointHandler applicationBreakpointHandler = breakpointsByApp.get(appName);

    // The context supplies the location used for matching and evaluates any condition against the
    // event.
    MuleDebuggingContext debuggingContext =
        new MuleDebuggingContext(muleExpressionLanguage, interceptionEvent, componentLocation, appName, transformationService);

    if (applicationBreakpointHandler != null) {
      Breakpoint breakpoint =
          applicationBreakpointHandler.searchFlowBreakpointOn(debuggingContext.getComponentLocation());
      if (breakpoint != null) {
        if (breakpoint.hasCondition()) {
          Object evaluate;
          try {
            evaluate = debuggingContext.evaluateExpression(breakpoint.getCondition());
          } catch (Exception e) {
            logger.error("Expression Failed " + breakpoint.getCondition(), e);
            // A condition that throws counts as true, so a broken expression still stops at its
            // breakpoint.
            evaluate = true;
          }
          if (evaluate instanceof Boolean) {
            result = (Boolean) evaluate;
          } else if (evaluate instanceof TypedValue) {
            TypedValue<?> typedValue = (TypedValue) evaluate;
            Object objectValue = typedValue.getValue();
            // A TypedValue counts as boolean when its data type is BOOLEAN or its value is a
            // Boolean. A TypedValue holding true stops, while one holding the string true logs a
            // warning and stops anyway.
            if (typedValue.getDataType().equals(DataType.BOOLEAN) || typedValue.getValue() instanceof Boolean) {
              result = (Boolean) objectValue;
            } else {
              logger.warn("Breakpoint condition result must be Boolean and is {}",
                          objectValue == null ? null : objectValue.getClass());
              result = true;
            }
          } else {
            logger.warn("Breakpoint condition result must be Boolean and is {}", result.getClass());
            // Any other result type also counts as a hit.
            result = true;
          }
        } else {
          // A breakpoint without a condition pauses whenever its location matches.
          result = true;
        }
      }
    }
    return result;
  }

  public boolean isExceptionBreakpoint() {
    return exceptionBreakpoint;
  }

  public void setExceptionBreakpoint(boolean exceptionBreakpoint) {
    this.exceptionBreakpoint = exceptionBreakpoint;
  }

  public void addBreakpoint(Breakpoint breakpoint) {
    String applicationName = breakpoint.getApplicationName();
    ApplicationBreakpointHandler applicationBreakpointHandler = getApplicationBreakpointsHandler(applicationName);
    applicationBreakpointHandler.addBreakpoint(breakpoint);
  }

  private ApplicationBreakpointHandler getApplicationBreakpointsHandler(String applicationName) {
    // computeIfAbsent creates the per-app holder on first use, so breakpoints for a new
    // application are accepted.
    return breakpointsByApp.computeIfAbsent(applicationName, k -> new ApplicationBreakpointHandler());
  }

  public void removeBreakpoint(Breakpoint breakpoint) {
    // Removing a breakpoint for an app that has none does nothing and creates no holder.
    ApplicationBreakpointHandler applicationBreakpointHandler = breakpointsByApp.get(breakpoint.getApplicationName());
    if (applicationBreakpointHandler != null)
      applicationBreakpointHandler.removeBreakpoint(breakpoint);
  }

  public Collection<Breakpoint> getBreakpointsByApp(String appName) {
    ApplicationBreakpointHandler applicationBreakpointHandler = breakpointsByApp.get(appName);
    // Returns null, not an empty collection, for an app that never had a breakpoint; otherwise it
    // returns the live set.
    return applicationBreakpointHandler == null ? null : applicationBreakpointHandler.getBreakpoints();
  }

  @Override
  public void onClientConnected() {
    // Does nothing
  }

  @Override
  public void onClientDisconnected() {
    // After a disconnect the next client starts with no breakpoints and with exception breaking
    // off.
    breakpointsByApp.clear();
    exceptionBreakpoint = false;
  }
}

/*
 * Keeps the debugger's breakpoints grouped by application name and decides, for each intercepted
 * processor, whether execution should stop there. Breakpoints live in one
 * ApplicationBreakpointHandler per application, created on first add; isBreakpointOn looks up that
 * handler, finds a breakpoint on the processor path and evaluates its optional condition. An
 * exception-breakpoint flag is kept alongside. Because create registers the instance as a
 * client-connection listener, a client disconnect wipes all breakpoints and clears the flag.
 */
package com.garletia.mule.debugger.server;

import com.garletia.mule.debugger.MuleDebuggingContext;
import com.garletia.mule.debugger.commons.Breakpoint;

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

public class BreakpointHandler implements DebuggerClientConnectionListener {

    private static transient Logger logger = LoggerFactory.getLogger(BreakpointHandler.class);

    /**
     * Keyed by application name; a missing key means the application has no breakpoints.
     */
    private Map<String, ApplicationBreakpointHandler> breakpointsByApp;
    private boolean exceptionBreakpoint;

    private BreakpointHandler() {
        breakpointsByApp = new HashMap<>();
        exceptionBreakpoint = false;
    }

    /**
     * The constructor is private, so this is the way in from outside the class, and it ties
     * breakpoint lifetime to the client connection.
     */
    public static BreakpointHandler create(DebuggerClientConnectionHandler clientConnectionHandler) {
        BreakpointHandler result = new BreakpointHandler();
        clientConnectionHandler.addListener(result);
        return result;
    }

    /**
     * Returns true for an unconditional breakpoint on the context's message processor path and for
     * a condition that evaluates to true or cannot be judged; returns false when the app or path
     * has no breakpoint or the condition yields false.
     */
    public boolean isBreakpointOn(MuleExpressionLanguage muleExpressionLanguage, InterceptionEvent interceptionEvent, ComponentLocation componentLocation, String appName, TransformationService transformationService) {
        Boolean result = false;
        ApplicationBreakpointHandler applicationBreakpointHandler = this.breakpointsByApp.get(appName);
        MuleDebuggingContext debuggingContext = new MuleDebuggingContext(muleExpressionLanguage, interceptionEvent, componentLocation, appName, transformationService);
        if (applicationBreakpointHandler != null) {
            Breakpoint breakpoint = applicationBreakpointHandler.searchFlowBreakpointOn(debuggingContext.getMessageProcessorPath());

            if (breakpoint != null) {

                if (breakpoint.hasCondition()) {

                    // condition breakpoints
                    Object evaluate;
                    try {
                        evaluate = debuggingContext.evaluateExpression(breakpoint.getCondition());
                    } catch (Exception e) {
                        // A failing condition is logged and treated as true, so a broken
                        // expression stops execution instead of letting the event pass.
                        logger.error("Expression Failed " + breakpoint.getCondition(), e);
                        evaluate = true;
                    }

                    if(evaluate instanceof Boolean) {
                      result = (Boolean) evaluate;
                    }else if (evaluate instanceof TypedValue){
                        TypedValue<?> expressionResult = (TypedValue<?>) evaluate;

                        Object resultValue = expressionResult.getValue();
                        if(expressionResult.getDataType().equals(DataType.BOOLEAN) || expressionResult.getValue() instanceof Boolean){
                            result = (Boolean) resultValue;
                        } else {
                            logger.warn("Breakpoint condition result must be Boolean and is " + (resultValue == null ? null : resultValue.getClass()));
                            result = true;
                        }
                    } else {
                        // Covers a null result as well as any other type; like the other
                        // non-Boolean cases it stops execution.
                        logger.warn("Breakpoint condition result must be Boolean and is " + (evaluate == null ? null : evaluate.getClass()));
                        result = true;
                    }
                }else{
                    // normal breakpoint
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
        // Creates the application's handler on first use, so adding needs no prior setup.
        ApplicationBreakpointHandler applicationBreakpointHandler = getApplicationBreakpointsHandler(applicationName);
        applicationBreakpointHandler.addBreakpoint(breakpoint);
    }

    public ApplicationBreakpointHandler getApplicationBreakpointsHandler(String applicationName) {
        ApplicationBreakpointHandler applicationBreakpointHandler = breakpointsByApp.get(applicationName);
        if (applicationBreakpointHandler == null) {
            applicationBreakpointHandler = new ApplicationBreakpointHandler();
            breakpointsByApp.put(applicationName, applicationBreakpointHandler);
        }
        return applicationBreakpointHandler;
    }

    public void removeBreakpoint(Breakpoint breakpoint) {
        // Uses a plain lookup, so removing from an unknown application creates nothing and does
        // nothing.
        ApplicationBreakpointHandler applicationBreakpointHandler = breakpointsByApp.get(breakpoint.getApplicationName());
        if (applicationBreakpointHandler != null)
            applicationBreakpointHandler.removeBreakpoint(breakpoint);
    }

    public Collection<Breakpoint> getBreakpointsByApp(String appName) {
        ApplicationBreakpointHandler applicationBreakpointHandler = breakpointsByApp.get(appName);
        // Returns null, not an empty collection, for an application that has never had a
        // breakpoint added.
        return applicationBreakpointHandler == null ? null : applicationBreakpointHandler.getBreakpoints();
    }

    @Override
    public void onClientConnected() {
    }

    @Override
    public void onClientDisconnected() {
        // A client that connects afterwards starts with no breakpoints and the exception flag off.
        this.breakpointsByApp.clear();
        this.exceptionBreakpoint = false;
    }
}

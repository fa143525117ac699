/*
 * Hooks into every intercepted processor of one application and reports it to the shared
 * MuleNotificationHandler: before reports an arriving message, after reports either a leaving
 * message or a thrown exception. Each report wraps the event, location, expression language,
 * transformation service and application name in a new MuleDebuggingContext. The processor
 * parameters seen by before are kept in a field and reused by after only for the exception case.
 */
package com.garletia.mule.debugger.server;

import com.garletia.mule.debugger.MuleDebuggingContext;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.el.MuleExpressionLanguage;
import org.mule.runtime.api.interception.InterceptionEvent;
import org.mule.runtime.api.interception.ProcessorInterceptor;
import org.mule.runtime.api.interception.ProcessorParameterValue;
import org.mule.runtime.api.transformation.TransformationService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebuggerInterceptor implements ProcessorInterceptor {

    private final MuleExpressionLanguage evaluator;
    private final TransformationService transformationService;
    private final MuleNotificationHandler notificationHandler;
    private final static transient Logger logger = LoggerFactory.getLogger(DebuggerInterceptor.class.getName());
    private final String appName;
    /**
     * Holds the parameters from the latest before call on this instance, or an empty map if before
     * has not run yet.
     */
    private Map<String, ProcessorParameterValue> parameters;

    public DebuggerInterceptor(String appName, MuleExpressionLanguage expressionEvaluator, TransformationService transformationService, MuleNotificationHandler notificationHandler) {
        this.evaluator = expressionEvaluator;
        this.transformationService = transformationService;
        this.notificationHandler = notificationHandler;
        this.appName = appName;
        this.parameters = new HashMap<>();
    }

    @Override
    public void before(ComponentLocation location, Map<String, ProcessorParameterValue> parameters, InterceptionEvent event) {
        logger.debug("Before invoking message processor -> Path :" + location.getLocation());
        this.parameters = parameters;

        // Called on the thread that invoked before, so any wait inside the handler holds up the
        // processor.
        this.notificationHandler.onMuleMessageArrived(
                createMuleDebuggingEvent(this.evaluator, event, location, this.transformationService, parameters));
    }

    @Override
    public void after(ComponentLocation location, InterceptionEvent event, Optional<Throwable> thrown) {
        logger.debug("After invoking message processor -> Path :" + location.getLocation());

        // A present Throwable turns the call into an exception report carrying the stored
        // parameters; a normal return builds a context without parameters.
        if (thrown.isPresent()) {
            this.notificationHandler.onExceptionThrown(
                    createMuleDebuggingEvent(this.evaluator, event, location, this.transformationService, this.parameters), thrown.get());
        } else {
            this.notificationHandler.onMuleMessageLeft(createMuleDebuggingEvent(this.evaluator, event, location, this.transformationService));
        }
    }

    /**
     * The two overloads differ only in whether processor parameters go into the context.
     */
    private MuleDebuggingContext createMuleDebuggingEvent(MuleExpressionLanguage evaluator, InterceptionEvent interceptionEvent, ComponentLocation componentLocation, TransformationService transformationService) {
        return new MuleDebuggingContext(evaluator, interceptionEvent, componentLocation, this.appName, transformationService);
    }


    private MuleDebuggingContext createMuleDebuggingEvent(MuleExpressionLanguage evaluator, InterceptionEvent interceptionEvent, ComponentLocation componentLocation, TransformationService transformationService, Map<String, ProcessorParameterValue> parameters) {
        return new MuleDebuggingContext(evaluator, interceptionEvent, componentLocation, this.appName, transformationService, parameters);
    }

}

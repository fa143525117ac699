/*
 * Reports each message processor invocation of one application to the notification handler. Before
 * a processor runs, it keeps the processor's parameters and sends an arrival event. After the
 * processor runs, it sends either a normal leave event or an exception event. Each event is a
 * MuleDebuggingContext built from the interception event, the location, the app name, the
 * expression language and the transformation service.
 */
package com.garletia.mule.debugger.mule.interceptor;

import com.garletia.mule.debugger.handler.IMuleNotificationHandler;
import com.garletia.mule.debugger.server.impl.MuleDebuggingContext;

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
	private final IMuleNotificationHandler notificationHandler;
	private static final Logger logger = LoggerFactory.getLogger(DebuggerInterceptor.class);
	private final String appName;
	/**
	 * The parameters from the most recent before call. Empty until then, and reused by after when
	 * the processor threw.
	 */
	private Map<String, ProcessorParameterValue> parameters;

	public DebuggerInterceptor(String appName, MuleExpressionLanguage expressionEvaluator,
			TransformationService transformationService, IMuleNotificationHandler notificationHandler) {
		this.evaluator = expressionEvaluator;
		this.transformationService = transformationService;
		this.notificationHandler = notificationHandler;
		this.appName = appName;
		this.parameters = new HashMap<>();
	}

	@Override
	public void before(ComponentLocation location, Map<String, ProcessorParameterValue> parameters,
			InterceptionEvent event) {
		logger.debug("Before invoking message processor -> Path : {}", location.getLocation());
		// Kept so that an exception event in after can carry the same parameters the processor
		// received.
		this.parameters = parameters;
		this.notificationHandler.onMuleMessageArrived(createMuleDebuggingEvent(this.evaluator, event, location,
				this.transformationService, parameters));
	}

	public void after(ComponentLocation location, InterceptionEvent event,
			Optional<Throwable> thrown) {
		logger.debug("After invoking message processor -> Path : {}", location.getLocation());
		// With an exception, the context includes the stored parameters and the throwable goes to
		// the handler separately. Without one, the context is built without parameters.
		if (thrown.isPresent()) {
			this.notificationHandler.onMuleMessageLeftWithException(createMuleDebuggingEvent(this.evaluator, event,
					location, this.transformationService, this.parameters), thrown.get());
		} else {
			this.notificationHandler.onMuleMessageLeft(
					createMuleDebuggingEvent(this.evaluator, event, location, this.transformationService));
		}
	}

	/**
	 * Context without processor parameters, used for normal leave events.
	 */
	private MuleDebuggingContext createMuleDebuggingEvent(MuleExpressionLanguage evaluator,
			InterceptionEvent interceptionEvent, ComponentLocation componentLocation,
			TransformationService transformationService) {
		return new MuleDebuggingContext(evaluator, interceptionEvent, componentLocation, this.appName,
				transformationService);
	}

	/**
	 * Context including processor parameters, used for arrival and exception events.
	 */
	private MuleDebuggingContext createMuleDebuggingEvent(MuleExpressionLanguage evaluator,
			InterceptionEvent interceptionEvent, ComponentLocation componentLocation,
			TransformationService transformationService, Map<String, ProcessorParameterValue> parameters) {
		return new MuleDebuggingContext(evaluator, interceptionEvent, componentLocation, this.appName,
				transformationService, parameters);
	}
}

/*
 * Notifies the handler when a flow's source callback runs, which marks that correlation id's flow
 * as finished. beforeCallback always reports an end. afterCallback reports only when the callback
 * threw, passing along the throwable.
 */
package com.garletia.mule.debugger.mule.interceptor;

import com.garletia.mule.debugger.handler.IMuleNotificationHandler;

import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.event.Event;
import org.mule.runtime.api.interception.InterceptionEvent;
import org.mule.runtime.api.interception.ProcessorParameterValue;
import org.mule.runtime.api.interception.SourceInterceptor;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DebuggerSourceInterceptor implements SourceInterceptor {

	private static final Logger logger = LoggerFactory.getLogger(DebuggerSourceInterceptor.class);
	private final IMuleNotificationHandler notificationHandler;

	public DebuggerSourceInterceptor(IMuleNotificationHandler notificationHandler) {
		this.notificationHandler = notificationHandler;
	}

	@Override
	public void beforeCallback(ComponentLocation location, Map<String, ProcessorParameterValue> parameters,
			InterceptionEvent event) {
		// The interception event is cast to Event to reach getCorrelationId; the handler receives
		// a method reference, so the id is read only when the handler invokes it.
		logger.debug("Before source callback-> Path :{} ", location.getLocation());
		// The source callback marks the end of the flow for this correlation id.
		notificationHandler.onFlowEnded(((Event) event)::getCorrelationId);
	}

	@Override
	public void afterCallback(ComponentLocation location, InterceptionEvent event, Optional<Throwable> thrown) {
		logger.debug("After source callback -> Path : {}", location.getLocation());
		// A successful callback sends nothing here, since beforeCallback has already reported the
		// end.
		thrown.ifPresent(exception -> notificationHandler.onFlowEndedWithException(((Event) event)::getCorrelationId,
				exception));
	}

}

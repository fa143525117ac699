/*
 * Runtime-built factory that the notification service registers as a class. The runtime fills its
 * fields through @Inject, including the NameProvider and handler registered as instances for the
 * same application. Each get call creates a new DebuggerInterceptor bound to that application's
 * name and services.
 */
package com.garletia.mule.debugger.mule.interceptor;

import com.garletia.mule.debugger.handler.IMuleNotificationHandler;
import com.garletia.mule.debugger.model.NameProvider;

import javax.inject.Inject;

import org.mule.runtime.api.component.location.ConfigurationComponentLocator;
import org.mule.runtime.api.el.MuleExpressionLanguage;
import org.mule.runtime.api.interception.ProcessorInterceptor;
import org.mule.runtime.api.interception.ProcessorInterceptorFactory;
import org.mule.runtime.api.transformation.TransformationService;

public class DebuggerInterceptorFactory implements ProcessorInterceptorFactory {

	/**
	 * Holds the NameProvider, not a String; get unwraps the name.
	 */
	@Inject
	private NameProvider appName;
	@Inject
	private TransformationService transformationService;

	@Inject
	private MuleExpressionLanguage expressionEvaluator;
	@Inject
	private ConfigurationComponentLocator componentLocator;

	@Inject
	private IMuleNotificationHandler handler;

	@Override
	public ProcessorInterceptor get() {
		return new DebuggerInterceptor(this.appName.getAppName(), this.expressionEvaluator, this.transformationService,
				this.handler);
	}

	/**
	 * Calls findAllLocations on the injected locator and discards the result.
	 */
	public void test() {
		this.componentLocator.findAllLocations();
	}

}

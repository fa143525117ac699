/*
 * Supplies processor interceptors to the runtime from injected services: each get call builds a
 * new DebuggerInterceptor for the application name taken from the injected NameProvider, wired to
 * the shared MuleNotificationHandler.
 */
package com.garletia.mule.debugger.server;

import javax.inject.Inject;

import org.mule.runtime.api.component.location.ConfigurationComponentLocator;
import org.mule.runtime.api.el.MuleExpressionLanguage;
import org.mule.runtime.api.interception.ProcessorInterceptor;
import org.mule.runtime.api.interception.ProcessorInterceptorFactory;
import org.mule.runtime.api.transformation.TransformationService;

public class DebuggerInterceptorFactory implements ProcessorInterceptorFactory {

    /**
     * Fields are filled by javax.inject field injection, so get depends on injection having
     * completed.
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
    private MuleNotificationHandler handler;

    @Override
    public ProcessorInterceptor get() {
        return new DebuggerInterceptor(appName.getAppName(), this.expressionEvaluator, this.transformationService, this.handler);
    }

    public void test() {
        this.componentLocator.findAllLocations();
    }
}

/*
 * Runtime-built factory registered as a class; the runtime injects the application's handler, and
 * each get call wraps it in a new DebuggerSourceInterceptor.
 */
package com.garletia.mule.debugger.mule.interceptor;

import com.garletia.mule.debugger.handler.IMuleNotificationHandler;

import javax.inject.Inject;

import org.mule.runtime.api.interception.SourceInterceptor;
import org.mule.runtime.api.interception.SourceInterceptorFactory;

public class DebuggerSourceInterceptorFactory implements SourceInterceptorFactory {

	@Inject
	private IMuleNotificationHandler handler;

	@Override
	public SourceInterceptor get() {
		return new DebuggerSourceInterceptor(this.handler);
	}

}

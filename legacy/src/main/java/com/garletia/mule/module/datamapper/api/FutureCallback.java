/*
 * Callback that learns of an asynchronous result, a failure, or a cancellation.
 */
package com.garletia.mule.module.datamapper.api;

public interface FutureCallback<T> {
	void done(T result);
	void failed(Throwable cause);
	void cancelled();
}

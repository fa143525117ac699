/*
 * Callback that receives an asynchronous outcome: a result, a failure, or a cancellation.
 */
package com.garletia.mule.datamapper.api;

public interface FutureCallback<T> {
	void done(final T result);

	void failed(final Throwable error);

	void cancelled();
}

// Stand-in for the older-generation host's org.mule.api.CompletionHandler: called members only.
package org.mule.api;

public interface CompletionHandler<R, E extends Throwable> {
    void onCompletion(R result);

    void onFailure(E exception);
}

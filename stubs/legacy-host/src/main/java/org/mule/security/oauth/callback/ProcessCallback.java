// Stand-in for the older-generation host's connector kit org.mule.security.oauth.callback.ProcessCallback: called members only.
package org.mule.security.oauth.callback;

import java.util.List;

/** The operation a processor runs on the object a process template gives it. */
public abstract class ProcessCallback<P, O> {
    public abstract P process(O object) throws Exception;

    /** Exception types that mean the object (e.g. its connection) is no longer usable; null for none. */
    public abstract List<Class<? extends Exception>> getManagedExceptions();

    public abstract boolean isProtected();
}

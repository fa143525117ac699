// Stand-in for the older-generation host's org.mule.api.lifecycle.LifecycleUtils: called members only.
package org.mule.api.lifecycle;

public class LifecycleUtils {
    public static void initialiseIfNeeded(Object object) throws InitialisationException {
        if (object instanceof Initialisable) ((Initialisable) object).initialise();
    }
}

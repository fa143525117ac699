// Stand-in for the runtime host's lifecycle helpers: called members only.
package org.mule.runtime.core.api.lifecycle;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;

public class LifecycleUtils {

  public static void initialiseIfNeeded(Object object) throws InitialisationException {
    if (object instanceof Initialisable) {
      ((Initialisable) object).initialise();
    }
  }

  public static void startIfNeeded(Object object) throws MuleException {
    if (object instanceof Startable) {
      ((Startable) object).start();
    }
  }

  public static void stopIfNeeded(Object object) throws MuleException {
    if (object instanceof Stoppable) {
      ((Stoppable) object).stop();
    }
  }
}

// Stand-in for the runtime host's lifecycle helpers: hands the context to context-aware objects and calls the phase.
package org.mule.runtime.core.api.lifecycle;

import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.context.MuleContextAware;
import org.slf4j.Logger;

public class LifecycleUtils {

  public static void initialiseIfNeeded(Object object, boolean inject, MuleContext muleContext) throws InitialisationException {
    if (inject && object instanceof MuleContextAware) {
      ((MuleContextAware) object).setMuleContext(muleContext);
    }
    if (object instanceof Initialisable) {
      ((Initialisable) object).initialise();
    }
  }

  public static void disposeIfNeeded(Object object, Logger logger) {
    if (object instanceof Disposable) {
      try {
        ((Disposable) object).dispose();
      } catch (Exception e) {
        logger.error("Exception found trying to dispose object " + object, e);
      }
    }
  }
}

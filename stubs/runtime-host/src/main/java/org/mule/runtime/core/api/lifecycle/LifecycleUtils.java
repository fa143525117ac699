// Stand-in for the runtime host type org.mule.runtime.core.api.lifecycle.LifecycleUtils: called members only.
package org.mule.runtime.core.api.lifecycle;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.lifecycle.Disposable;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.api.lifecycle.Startable;
import org.mule.runtime.api.lifecycle.Stoppable;
import org.mule.runtime.core.api.MuleContext;
import org.slf4j.Logger;
public final class LifecycleUtils {
  private LifecycleUtils() {}
  public static void initialiseIfNeeded(Object object) throws InitialisationException {
    if (object instanceof Initialisable) {
      ((Initialisable) object).initialise();
    }
  }
  /** Injects the object's dependencies first when asked, then initialises it. */
  public static void initialiseIfNeeded(Object object, boolean inject, MuleContext muleContext) throws InitialisationException {
    if (object == null) {
      return;
    }
    // This stub skips injection when the context is null and never calls setMuleContext. Mule's
    // LifecycleUtils rejects a null context and sets it on any MuleContextAware object.
    if (inject && muleContext != null) {
      try {
        muleContext.getInjector().inject(object);
      } catch (MuleException e) {
        throw new InitialisationException(e, object instanceof Initialisable ? (Initialisable) object : null);
      }
    }
    initialiseIfNeeded(object);
  }
  /** Has the injector fill the object's dependencies, then initialises it. */
  public static void initialiseIfNeeded(Object object, org.mule.runtime.core.api.Injector injector) throws InitialisationException {
    try {
      injector.inject(object);
    } catch (MuleException e) {
      throw new InitialisationException(e, object instanceof Initialisable ? (Initialisable) object : null);
    }
    initialiseIfNeeded(object);
  }
  public static void initialiseIfNeeded(Object object, MuleContext muleContext) throws InitialisationException {
    initialiseIfNeeded(object, true, muleContext);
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
  public static void disposeIfNeeded(Object object, Logger logger) {
    if (object instanceof Disposable) {
      try {
        ((Disposable) object).dispose();
      } catch (Exception e) {
        logger.warn("Could not dispose " + object, e);
      }
    }
  }
}

/*
 * Thin wrapper over the Mule core OneTimeWarning: it binds a logger and message, and forwards each
 * warn call, with or without format arguments, to it.
 */
package com.garletia.mule.runtime.gw.logging;

import org.slf4j.Logger;

public class OneTimeWarning {

  org.mule.runtime.core.internal.util.log.OneTimeWarning delegate;

  public OneTimeWarning(Logger logger, String message) {
    this.delegate = new org.mule.runtime.core.internal.util.log.OneTimeWarning(logger, message);
  }

  public void warn() {
    this.delegate.warn();
  }

  public void warn(Object... args) {
    this.delegate.warn(args);
  }
}

// Stand-in for the runtime host's one-time warning: logs its message on the first warn() only.
package org.mule.runtime.core.internal.util.log;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;

public class OneTimeWarning {

  private final Logger logger;
  private final String message;
  private final AtomicBoolean warned = new AtomicBoolean(false);

  public OneTimeWarning(Logger logger, String message) {
    this.logger = logger;
    this.message = message;
  }

  public void warn(Object... args) {
    if (warned.compareAndSet(false, true)) {
      logger.warn(message, args);
    }
  }
}

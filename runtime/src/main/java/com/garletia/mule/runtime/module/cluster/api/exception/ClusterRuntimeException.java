/*
 * Base unchecked cluster error built on MuleRuntimeException. String messages are wrapped as
 * static I18n messages.
 */
package com.garletia.mule.runtime.module.cluster.api.exception;

import org.mule.runtime.api.exception.MuleRuntimeException;
import org.mule.runtime.api.i18n.I18nMessageFactory;

public class ClusterRuntimeException extends MuleRuntimeException {

  public ClusterRuntimeException(String message) {
    super((I18nMessageFactory.createStaticMessage(message)));
  }

  public ClusterRuntimeException(String message, Throwable cause) {
    super((I18nMessageFactory.createStaticMessage(message)), cause);
  }

  /**
   * The cause-only constructor passes the cause through unchanged, without building a static
   * message.
   */
  public ClusterRuntimeException(Throwable cause) {
    super(cause);
  }

}

package com.garletia.mule.framework.api.dependency;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessage;

/**
 * Thrown by a {@link DependencyResolver} when an artifact or its dependencies can't be resolved.
 */
public class DependencyResolutionException extends MuleException {

  /**
   * Only the text of the I18nMessage is kept.
   */
  public DependencyResolutionException(I18nMessage message, Throwable cause) {
    super(message.getMessage(), cause);
  }
}

package com.garletia.mule.runtime.module.batch.internal.exception;

import com.garletia.mule.runtime.module.batch.api.extension.error.BatchError;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessageFactory;

/**
 * Carries an already built batch error where an exception is expected.
 */
public class ErrorWrapperException extends MuleException {

  private static final long serialVersionUID = -2839021785290587373L;

  private final BatchError error;

  public ErrorWrapperException(BatchError error) {
    // String.valueOf turns a missing detailed description into the text "null" rather than a null
    // message. The cause comes from the batch error.
    super(I18nMessageFactory.createStaticMessage(String.valueOf(error.getDetailedDescription())), error.getCause());
    this.error = error;
  }

  public BatchError getError() {
    return error;
  }
}

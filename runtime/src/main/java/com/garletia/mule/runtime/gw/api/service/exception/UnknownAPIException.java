package com.garletia.mule.runtime.gw.api.service.exception;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessageFactory;

/**
 * Indicates that there is no API matching the API key
 */
public class UnknownAPIException extends MuleException {

  /**
   * Fixed so serialized instances stay compatible while the class shape is unchanged.
   */
  private static final long serialVersionUID = 739645119241726911L;

  /**
   * @param description error description
   */
  public UnknownAPIException(String description) {
    // The description is wrapped as a static message, so it is used verbatim and never looked up
    // for translation.
    super(I18nMessageFactory.createStaticMessage(description));
  }

}

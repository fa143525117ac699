// Stand-in for the host's I18nMessage: a message text.
package org.mule.runtime.api.i18n;

import java.io.Serializable;

public class I18nMessage implements Serializable {

  private final String message;

  public I18nMessage(String message) {
    this.message = message;
  }

  public String getMessage() {
    return message;
  }

  @Override
  public String toString() {
    return message;
  }
}

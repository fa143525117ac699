// Stand-in for the runtime host's i18n message: called members only.
package org.mule.runtime.api.i18n;

public class I18nMessage {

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

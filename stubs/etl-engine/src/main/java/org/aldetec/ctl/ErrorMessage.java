// Stand-in for org.aldetec.ctl.ErrorMessage (the ETL engine and its designer GUI): called members only.
package org.aldetec.ctl;

public class ErrorMessage {
  public org.aldetec.ctl.ErrorMessage.ErrorLevel getErrorLevel() { return null; }
  public java.lang.String getErrorMessage() { return null; }
  public java.lang.String getHint() { return null; }
  public org.aldetec.ctl.ErrorLocation getLocalLocation() { return null; }
  public static enum ErrorLevel {
    ERROR;
  }
}

// generated
// Stand-in for org.aldetec.ctl.ErrorMessage (the ETL engine and its designer GUI): called members only.
package org.aldetec.ctl;

public class ErrorMessage {
  public java.lang.Object getErrorLevel() { return null; }
  public java.lang.Object getErrorMessage() { return null; }
  public java.lang.Object getHint() { return null; }
  public org.aldetec.ctl.ErrorLocation getLocalLocation() { return null; }
  public static enum ErrorLevel {
    ERROR;
  }
}

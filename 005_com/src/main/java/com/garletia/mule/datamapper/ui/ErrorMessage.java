// generated-own
package com.garletia.mule.datamapper.ui;

public class ErrorMessage {
  public ErrorMessage() { }
  public ErrorMessage(java.lang.String p0) { }
  public java.lang.Object getMessage() { return null; }
  public static enum ErrorLevel {
    ;
  }
}

// generated-own
package com.garletia.mule.datamapper.ui.editor.association;

public class ErrorDescription {
  public ErrorDescription() { }
  public ErrorDescription(com.garletia.mule.datamapper.ui.editor.association.ErrorDescription.ErrorType p0, java.lang.String p1, java.lang.String p2) { }
  public java.lang.String getDescription() { return null; }
  public java.lang.Throwable getException() { return null; }
  public java.lang.String getTitle() { return null; }
  public org.mule.tooling.metadata.staticTypes.Type getType() { return null; }
  public java.lang.Object setException(java.lang.Throwable p0) { return null; }
  public static enum ErrorCode {
    PREVIEW_ERROR, CODING_ERROR, EXCEPTION, SHOWRESULT_ERROR;
  }
  public static enum ErrorType {
    ERROR, WARNING;
  }
}

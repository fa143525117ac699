// generated-own
package com.garletia.mule.datamapper.ui.preview;

public class PreviewResult {
  public PreviewResult() { }
  public PreviewResult(java.io.File p0, java.lang.Throwable p1, java.lang.Object p2) { }
  public java.lang.String getError() { return null; }
  public java.io.File getPreviewDirectory() { return null; }
  public java.lang.Object getResult() { return null; }
}

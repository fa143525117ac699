// generated-own
package com.garletia.mule.datamapper.ui.preview;

public class ShowXlsTextJob {
  public ShowXlsTextJob() { }
  public ShowXlsTextJob(byte[] p0, org.eclipse.swt.widgets.Text p1) { }
  public java.lang.Object schedule() { return null; }
}

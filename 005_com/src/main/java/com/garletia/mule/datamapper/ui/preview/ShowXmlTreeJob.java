// generated-own
package com.garletia.mule.datamapper.ui.preview;

public class ShowXmlTreeJob {
  public ShowXmlTreeJob() { }
  public ShowXmlTreeJob(byte[] p0, org.eclipse.jface.viewers.TreeViewer p1, org.mule.tooling.utils.eventbus.EventBus p2) { }
  public java.lang.Object schedule() { return null; }
}

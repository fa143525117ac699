// Stand-in for org.aldetec.component.tree.writer.model.design.Namespace (the ETL engine and its designer GUI): called members only.
package org.aldetec.component.tree.writer.model.design;

public class Namespace {
  public java.lang.String getProperty(java.lang.String p0) { return null; }
}

// generated
// Stand-in for org.aldetec.component.tree.writer.model.design.Namespace (the ETL engine and its designer GUI): called members only.
package org.aldetec.component.tree.writer.model.design;

public class Namespace {
  public org.mule.tooling.model.messageflow.Property getProperty(java.lang.String p0) { return null; }
}

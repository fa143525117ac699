// Stand-in for org.aldetec.ctl.TLCompiler (the ETL engine and its designer GUI): called members only.
package org.aldetec.ctl;

public class TLCompiler {
  public TLCompiler() { }
  public TLCompiler(org.aldetec.graph.TransformationGraph p0, org.aldetec.metadata.DataRecordMetadata[] p1, org.aldetec.metadata.DataRecordMetadata[] p2) { }
  public java.util.List<org.aldetec.ctl.ErrorMessage> validate(java.lang.String p0) { return null; }
}

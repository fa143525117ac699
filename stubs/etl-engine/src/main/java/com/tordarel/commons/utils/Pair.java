// Stand-in for com.tordarel.commons.utils.Pair (the ETL engine and its designer GUI): called members only.
package com.tordarel.commons.utils;

public class Pair<T, U> {
  public Pair() { }
  public Pair(java.lang.String p0, com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject p1) { }
  public java.lang.String getFirst() { return null; }
  public com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject getSecond() { return null; }
}

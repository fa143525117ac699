// Stand-in for com.tordarel.gui.plugin.lookup.SimpleLookupTablePlugin (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.plugin.lookup;

public class SimpleLookupTablePlugin {
  public com.tordarel.gui.model.LookupTable createLookupTable(java.lang.String p0, java.util.Properties p1) { return null; }
  public com.tordarel.gui.model.descriptors.LookupTableDescriptor getDescriptor() { return null; }
  public java.lang.String getType() { return null; }
}

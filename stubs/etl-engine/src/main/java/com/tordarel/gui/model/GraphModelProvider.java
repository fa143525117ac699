// Stand-in for com.tordarel.gui.model.GraphModelProvider (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.model;

public class GraphModelProvider {
  public static java.lang.Object storeModel(java.io.FileOutputStream p0, com.tordarel.gui.model.ETLGraph p1) { return null; }
}

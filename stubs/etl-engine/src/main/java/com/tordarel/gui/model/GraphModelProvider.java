// Stand-in for com.tordarel.gui.model.GraphModelProvider (the ETL engine's designer model): writes an ETLGraph as a
// .grf file and reads one back (the form is described in GraphXml).
package com.tordarel.gui.model;

public class GraphModelProvider {
  public static java.lang.Object storeModel(java.io.FileOutputStream out, com.tordarel.gui.model.ETLGraph graph) throws java.io.IOException {
    try {
      GraphXml.write(graph, out);
    } catch (java.io.IOException e) {
      throw e;
    } catch (Exception e) {
      throw new java.io.IOException(e);
    }
    return null;
  }

  public static ETLGraph loadModel(java.io.InputStream in) throws Exception {
    return GraphXml.read(in);
  }
}

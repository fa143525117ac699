// Stand-in for com.tordarel.gui.model.builder.ETLGraphBuilder (the ETL engine's designer model): reads a workspace
// .grf file into an ETLGraph (the form is described in com.tordarel.gui.model.GraphXml).
package com.tordarel.gui.model.builder;

public class ETLGraphBuilder {
  public com.tordarel.gui.model.ETLGraph buildGraphModel(org.eclipse.core.resources.IFile file) throws com.tordarel.gui.model.builder.ETLGraphFormatException {
    try (java.io.InputStream in = new java.io.FileInputStream(file.getLocation().toFile())) {
      return com.tordarel.gui.model.GraphModelProvider.loadModel(in);
    } catch (Exception e) {
      throw new ETLGraphFormatException(file.getName() + ": " + e.getMessage(), e);
    }
  }
}

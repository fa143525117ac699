// Stand-in for com.tordarel.gui.model.builder.ETLGraphBuilder (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.model.builder;

public class ETLGraphBuilder {
  public com.tordarel.gui.model.ETLGraph buildGraphModel(org.eclipse.core.resources.IFile p0) throws com.tordarel.gui.model.builder.ETLGraphFormatException { return null; }
}

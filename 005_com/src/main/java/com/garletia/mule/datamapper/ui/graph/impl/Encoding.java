// generated-own
package com.garletia.mule.datamapper.ui.graph.impl;

public class Encoding implements com.garletia.mule.datamapper.ui.editor.properties.IEncodingModel {
  public Encoding() { }
  public Encoding(java.nio.charset.Charset p0) { }
  public static org.mule.tooling.ui.modules.core.metadata.MetaDataResolverManager getDefault() { return null; }
}

// generated-own
package com.garletia.mule.datamapper.ui.editor.metadata;

public class NameSpaceDefinition {
  public NameSpaceDefinition() { }
  public NameSpaceDefinition(java.lang.String p0, java.lang.String p1) { }
  public static com.garletia.mule.datamapper.ui.editor.metadata.NameSpaceDefinition createDefault() { return null; }
  public java.lang.Object getNamespace() { return null; }
  public java.lang.String getPrefix() { return null; }
}

// generated-own
package com.garletia.mule.datamapper.ui.editor.metadata.service.impl;

public class TypeRanks {
  public java.lang.String getHighestRanked() { return null; }
  public java.lang.Object rankUp(java.lang.String p0) { return null; }
}

// generated-own
package com.garletia.mule.datamapper.ui.editor.metadata.service.impl;

public class UniqueNames {
  public static java.lang.Object makeFieldsNameUnique(com.tordarel.gui.model.GraphMetadata p0) { return null; }
  public static java.lang.Object uniqueNames(java.util.List<java.lang.String> p0) { return null; }
}

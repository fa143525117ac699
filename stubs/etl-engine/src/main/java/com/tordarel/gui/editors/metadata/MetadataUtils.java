// Stand-in for com.tordarel.gui.editors.metadata.MetadataUtils (the ETL engine and its designer GUI): called members only.
package com.tordarel.gui.editors.metadata;

public class MetadataUtils {
  public static boolean nameExists(java.lang.String p0, com.tordarel.gui.model.FieldMetadata p1) { return false; }
}

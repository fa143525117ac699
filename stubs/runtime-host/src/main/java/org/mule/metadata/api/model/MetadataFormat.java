// Stand-in for the runtime host type org.mule.metadata.api.model.MetadataFormat: called members only.
package org.mule.metadata.api.model;

public final class MetadataFormat {
  public static final MetadataFormat JAVA = new MetadataFormat("java");
  private final String id;
  private MetadataFormat(String id) { this.id = id; }
  public String getId() { return id; }
}

/*
 * Creates empty, simple, list, lookup table and user-defined lookup table GraphMetadata, and adds
 * fields to existing metadata.
 */
package com.garletia.mule.datamapper.ui.graph;

import com.tordarel.gui.model.GraphMetadata;

import java.util.Map;

public interface IMetadataFactory {

  public GraphMetadata createLookupTableMetadata();

  public GraphMetadata createEmptyMetadata();

  public GraphMetadata createListMetadata();

  public GraphMetadata createListMetadata(String name);

  public GraphMetadata createSimpleMetadata();

  /**
   * Returns a MetadataFactory, a return type that permits chained calls; size is a boxed Long, so
   * it may be null.
   */
  public MetadataFactory addField(GraphMetadata metadata, String name, String label, Long size, IMetadataType type, Map<String, String> properties);

  public GraphMetadata createUserDefinedLookupTableMetadata();

}

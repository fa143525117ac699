/*
 * Manages one format's GraphMetadata list together with its typed mapping format properties and a
 * set of dictionary names; T binds the properties to a concrete IMappingFormatProperties subtype.
 */
package com.garletia.mule.datamapper.ui.graph;

import com.tordarel.gui.model.GraphMetadata;

import java.util.List;

public interface IMetadataAccessor<T extends IMappingFormatProperties> extends IMetadataContainer {

  public IMappingFormat getFormat();

  public void addMetadata(GraphMetadata metadata);

  public void removeMetadata(GraphMetadata metadata);

  public void removeMetadata(GraphMetadata metadata, boolean changeStatus);

  public List<GraphMetadata> getGraphMetadata();

  public void clearMetadata();

  public void setMappingFormatProperties(T mappingFormatProperties);

  public T getMappingFormatProperties();

  public void setGraphMetadata(List<GraphMetadata> graphMetadata);

  /**
   * Dictionaries are read back as an array, while entries are added and removed one name at a
   * time.
   */
  public String[] getDictionaries();

  public void addDictionaryEntry(String dictName);

  public void removeDictionaryEntry(String dictName);

}

/*
 * Gives one side of a mapping, chosen by the Type instance, access to its metadata and dictionary
 * entries in an ETL graph. Metadata is kept both in the graph and in a local list: adds go to
 * both, removals take it out of both, and reads return a read-only view of the local list.
 * Dictionary entries live only in the graph and are filtered or flagged according to whether the
 * type is a Reader or a Writer. generateMappingDefinitions hands the project's server definition
 * and the flow's mappings to the current mapping format properties.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphDictEntry;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMappingFormat;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.mule.tooling.core.model.IMuleProject;

public class MetadataAccessor<T extends IMappingFormatProperties> implements
    IMetadataAccessor<T> {

  /**
   * Held by reference, not copied, so the list passed to create or setGraphMetadata must be
   * mutable and sees every add and remove made here.
   */
  private List<GraphMetadata> metadata;

  private Type<T> type;

  private ETLGraph graph;

  private T mappingHandler;

  private MetadataAccessor(List<GraphMetadata> metadata, Type<T> type,
      ETLGraph graph, T nodeInfo) {
    this.metadata = metadata;
    this.type = type;
    this.graph = graph;
    this.mappingHandler = nodeInfo;
  }

  public static <U extends IMappingFormatProperties> MetadataAccessor<U> create(
      List<GraphMetadata> metadata, Type<U> type, ETLGraph graph, U nodeInfo) {
    return new MetadataAccessor<U>(metadata, type, graph, nodeInfo);
  }

  @Override
  public IMappingFormat getFormat() {
    return this.mappingHandler.getMappingFormat();
  }

  @Override
  public void addMetadata(GraphMetadata graphMetadata) {

    // A metadata whose id is already in the graph is not added to the graph twice, yet the local
    // list and the _type tag are updated either way.
    if (!this.graph.containsElement(graphMetadata, "id")) {
      this.graph.getMetadata().add(graphMetadata);
    }
    this.metadata.add(graphMetadata);
    // Tags the metadata with the name of this side's metadata type.
    graphMetadata.setPropertyValue("_type",
        new ExString(this.type.getMetadataType().name()));
  }

  @Override
  public List<GraphMetadata> getGraphMetadata() {
    return Collections.unmodifiableList(metadata);
  }

  @Override
  public void clearMetadata() {
    // Iterates over an array copy because removeMetadata removes from the same list, which would
    // break a live iteration.
    for (GraphMetadata graphMetadata : getGraphMetadata().toArray(
        new GraphMetadata[getGraphMetadata().size()])) {
      removeMetadata(graphMetadata);
    }
    this.metadata.clear();
  }

  @Override
  public void removeMetadata(GraphMetadata metadata, boolean removeReferences) {
    // Edges are cleared first so that no connector keeps pointing at metadata that has left the
    // graph.
    if (removeReferences) {
      this.graph.deleteMetadataFromEdges(metadata);
    }
    this.graph.removeElement(metadata);

    this.metadata.remove(metadata);
  }

  @Override
  public void removeMetadata(GraphMetadata metadata) {
    removeMetadata(metadata, true);

  }

  @Override
  public void setMappingFormatProperties(T mappinghandler) {
    mappingHandler = mappinghandler;
  }

  @Override
  public T getMappingFormatProperties() {
    return mappingHandler;
  }

  public void generateMappingDefinitions(IDataMapperFlow dataMapperFlow) {
    // Does nothing until a mapping format properties object has been set.
    if (mappingHandler != null) {
      IMuleProject muleProject = dataMapperFlow.getMuleProject();
      mappingHandler.buildTreeMappingDefinition(muleProject.getServerDefinition(),
          dataMapperFlow.getMappings(), this);

    }
  }

  @Override
  public void setGraphMetadata(List<GraphMetadata> newMetadata) {
    this.metadata = newMetadata;
  }

  @Override
  public String[] getDictionaries() {

    List<GraphDictEntry> entries = graph.getDictionary();

    List<String> dictionaryKeys = new ArrayList<String>();

    for (GraphDictEntry graphDictEntry : entries) {

      // A type that is neither a Reader nor a Writer gets no keys.
      if ((this.type instanceof Reader) && (graphDictEntry.getInput())) {

        dictionaryKeys.add(graphDictEntry.getName());
      } else if ((this.type instanceof Writer)
          && (graphDictEntry.getOutput())) {
        dictionaryKeys.add(graphDictEntry.getName());
      }
    }
    // Create the return array
    String[] keys = dictionaryKeys.toArray(new String[]{});
    return keys;

  }

  @Override
  public void addDictionaryEntry(String keyName) {

    // The entry is flagged as input or output from the accessor's type, so getDictionaries on the
    // same side lists it.
    GraphDictEntry dictEntry = new GraphDictEntry(keyName);
    dictEntry.setName(keyName);
    dictEntry.setInput(this.type instanceof Reader);
    dictEntry.setOutput(this.type instanceof Writer);
    dictEntry.setType("object");
    this.graph.addDictEntry(dictEntry);
  }

  @Override
  public void removeDictionaryEntry(String name) {

    List<GraphDictEntry> dictionary = graph.getDictionary();

    GraphDictEntry elementToRemove = null;
    // With duplicate names, only the last match is removed and the earlier ones stay.
    for (GraphDictEntry graphDictEntry : dictionary) {
      if (graphDictEntry.getName().equals(name)) {
        elementToRemove = graphDictEntry;
      }
    }
    if (elementToRemove != null) {
      this.graph.getDictionary().remove(elementToRemove);
    }
  }

  @Override
  public GraphMetadata getMetadataById(String id) {
    return this.graph.getMetadata(id);
  }
}

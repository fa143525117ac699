/*
 * Turns several kinds of source into GraphMetadata: XML schema elements, example objects for maps,
 * schema objects loaded with the mapping project's ClassLoader, spreadsheet sheets, and JSON
 * samples or schemas read from files. Six of the seven methods return a list; the spreadsheet
 * method returns a single GraphMetadata. Each method takes an IProgressMonitor, and the two JSON
 * methods may throw IOException.
 */
package com.garletia.mule.datamapper.ui.graph;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.generators.ITreeMetadataFilter;
import com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.apache.xmlbeans.SchemaGlobalElement;
import org.eclipse.core.runtime.IProgressMonitor;

public interface IMappingFormatMetadataFactory {

  List<GraphMetadata> createXMLMetadata(SchemaGlobalElement[] selectedElements, SchemaGlobalElement selectedElement, IProgressMonitor aMonitor, ITreeMetadataFilter metadataFilter);

  /**
   * Deprecated overload without an ITreeMetadataFilter; the four-argument form above takes the
   * filter as well.
   */
  @Deprecated
  List<GraphMetadata> createXMLMetadata(SchemaGlobalElement[] selectedElements, SchemaGlobalElement selectedElement, IProgressMonitor aMonitor);

  List<GraphMetadata> createMapMetadataFromExample(Object example, String rootNodeName, IProgressMonitor monitor);

  List<GraphMetadata> createMetadataFromSchema(SchemaObject schemaObject, ClassLoader mappingProjectClassLoader, IProgressMonitor monitor);

  GraphMetadata createXlsMetadata(String sheetName, String file, MetadataType metatdataType, IProgressMonitor monitor);

  List<GraphMetadata> createJsonMetadataFromSample(File jsonExampleFile, IProgressMonitor monitor) throws IOException;

  List<GraphMetadata> createJsonMetadataFromSchema(File file, IProgressMonitor aMonitor) throws IOException;

}

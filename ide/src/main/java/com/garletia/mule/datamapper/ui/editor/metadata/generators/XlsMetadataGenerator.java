/*
 * Builds one XLS graph metadata entry for a file-based data source and returns it as a
 * single-element list. Both generateMetadata and isComplete read the definition, so
 * setDataSourceDefinition must be called before either; isComplete is true once the definition
 * holds a non-empty file path.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.generators;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.graph.FileBasedMetadataDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.MappingFormatMetadataFactory;
import com.garletia.mule.datamapper.ui.graph.MetadataType;

import java.util.Collections;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class XlsMetadataGenerator implements IMetadataGeneratorStrategy {

  private MetadataType metadataType;
  private FileBasedMetadataDataSourceDefinition definition;

  @Override
  public List<GraphMetadata> generateMetadata(IProgressMonitor progressMonitor) {
    final String filePath = definition.getFilePath();
    // The base name drops the folder and the extension, so a path ending in orders.xls names the
    // metadata orders.
    String name = FilenameUtils.getBaseName(filePath);
    GraphMetadata xlsMetadata =
        new MappingFormatMetadataFactory().createXlsMetadata(name, filePath, metadataType, progressMonitor);
    return Collections.singletonList(xlsMetadata);
  }

  public void setDataSourceDefinition(FileBasedMetadataDataSourceDefinition definition) {
    this.definition = definition;
  }

  @Override
  public boolean isComplete() {
    return !StringUtils.isEmpty(definition.getFilePath());
  }

  public void setMetadataType(MetadataType type) {
    this.metadataType = type;
  }

}

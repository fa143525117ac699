/*
 * Converts an XML metadata model payload into graph metadata by handing the payload and its root
 * element to the adapter inherited from the parent strategy.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.generators;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.graph.MetaDataModelDataSourceDefinition;

import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.mule.common.metadata.MetaDataModel;
import org.mule.common.metadata.XmlMetaDataModel;

public class XmlMetaDataModelGeneratorStrategy extends MetaDataModelGeneratorStrategy {

  public XmlMetaDataModelGeneratorStrategy(MetaDataModelDataSourceDefinition dataSource) {
    super(dataSource);
  }

  @Override
  public List<GraphMetadata> generateMetadata(IProgressMonitor progressMonitor) {
    final MetaDataModel payload = getDataSource().getPayload();
    // The cast requires the data source payload to be an XmlMetaDataModel; any other model type
    // fails here with ClassCastException.
    return getAdapter().adapt(payload, ((XmlMetaDataModel) payload).getRootElement());
  }

}

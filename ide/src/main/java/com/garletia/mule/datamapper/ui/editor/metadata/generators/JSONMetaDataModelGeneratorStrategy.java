/*
 * Turns the MetaDataModel payload of a data source into graph metadata through an adapter built
 * once in the constructor over a default tree metadata factory and data mapper preferences. The
 * root is named array for list models and object for anything else. The strategy is always
 * complete, and when editing format properties it applies their defaults and then enables
 * DataSense on properties that support it.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.generators;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.DataMapperPreferences;
import com.garletia.mule.datamapper.ui.editor.metadata.service.impl.DefaultTreeMetadataFactoryImpl;
import com.garletia.mule.datamapper.ui.editor.metadata.service.impl.MetadataModelToGraphMetadataAdapter;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.MetaDataModelDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.MetadataFactory;
import com.garletia.mule.datamapper.ui.graph.impl.IMetaDataModelAware;

import java.util.List;

import javax.xml.namespace.QName;

import org.eclipse.core.runtime.IProgressMonitor;
import org.mule.common.metadata.ListMetaDataModel;
import org.mule.common.metadata.MetaDataModel;

public class JSONMetaDataModelGeneratorStrategy implements IMetadataGeneratorStrategy, IMappingFormatPropertiesModifier {
	
	private MetadataModelToGraphMetadataAdapter adapter;
	
	private MetaDataModelDataSourceDefinition dataSource;
	
	public JSONMetaDataModelGeneratorStrategy(MetaDataModelDataSourceDefinition dataSource) {
		this.dataSource = dataSource;
		this.adapter = new MetadataModelToGraphMetadataAdapter(new DefaultTreeMetadataFactoryImpl(new MetadataFactory()), new DataMapperPreferences());
	}

	@Override
	public List<GraphMetadata> generateMetadata(IProgressMonitor progressMonitor) {
		MetaDataModel buildModel = dataSource.getPayload();
		// The payload kind picks the root name, e.g. a ListMetaDataModel yields QName("array"),
		// while a null payload fails instanceof and yields object.
		String name = buildModel instanceof ListMetaDataModel ? "array" : "object";
		return adapter.adapt(buildModel, new QName(name));
	}

	public MetadataModelToGraphMetadataAdapter getAdapter() {
    	return adapter;
    }

	public MetaDataModelDataSourceDefinition getDataSource() {
    	return dataSource;
    }

	@Override
	public boolean isComplete() {
		// Nothing is required beyond the data source passed to the constructor.
		return true;
	}

	@Override
	public void setProperties(IMappingFormatProperties properties) {
		properties.initDefaults();
		if (properties instanceof IMetaDataModelAware) {
			((IMetaDataModelAware) properties).setDataSense(true);
		}
	}

}

/*
 * Builds GraphMetadata from a JSON schema. generateMetadata reads the whole reader into a string
 * and has JSONSchemaMetadataModelFactory build a MetaDataModel. It then hands the model to the
 * adapter created in the constructor from the same factory and preferences.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.service.impl;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.DataMapperPreferences;
import com.garletia.mule.datamapper.ui.utils.QNameUtils;

import java.io.Reader;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.commons.io.IOUtils;
import org.mule.common.metadata.JSONSchemaMetadataModelFactory;
import org.mule.common.metadata.ListMetaDataModel;
import org.mule.common.metadata.MetaDataModel;

public class JSONSchemaTreeMetadataFactory extends AbstractJSONTreeMetadataFactory {
	
	private MetadataModelToGraphMetadataAdapter graphMetadataAdapter;

	public JSONSchemaTreeMetadataFactory(ITreeMetadataFactory metadataFactory, DataMapperPreferences preferences) {
		super(metadataFactory);
		graphMetadataAdapter = new MetadataModelToGraphMetadataAdapter(metadataFactory, preferences);
	}

	@Override
	public List<GraphMetadata> generateMetadata(Reader bufferedReader) {
		
		try {
			String schemaString = IOUtils.toString(bufferedReader);
			JSONSchemaMetadataModelFactory factory = new JSONSchemaMetadataModelFactory();
			MetaDataModel buildModel = factory.buildModel(schemaString);
			// The root is named "array" for a list model and "object" otherwise. Any failure,
			// reading included, is rethrown wrapped in a RuntimeException.
			String name = buildModel instanceof ListMetaDataModel ? "array" : "object";
			return graphMetadataAdapter.adapt(buildModel, new QName(QNameUtils.escapeName(name)));
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

}

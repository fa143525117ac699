package com.garletia.mule.datamapper.ui.editor.metadata.service.impl;

import java.io.StringReader;
import java.util.List;

import javax.xml.namespace.QName;

import org.eclipse.core.runtime.IProgressMonitor;

import com.garletia.mule.datamapper.ui.DataMapperPreferences;
import com.google.gson.GsonBuilder;
import com.tordarel.gui.model.GraphMetadata;

/**
 * Record metadata from an example map (such as a preview or flow result): maps nest like JSON
 * objects and lists like JSON arrays, so the example is read as the JSON it writes as.
 */
public class MapMetadataFactory {

	private final ITreeMetadataFactory metadataFactory;

	public MapMetadataFactory(ITreeMetadataFactory metadataFactory) {
		this.metadataFactory = metadataFactory;
	}

	public List<GraphMetadata> createMapFromExample(Object example, QName rootName, IProgressMonitor monitor) {
		// serializeNulls keeps map entries whose value is null as keys in the JSON, so they still
		// appear in the sample.
		String json = new GsonBuilder().serializeNulls().create().toJson(example);
		List<GraphMetadata> result = new JSONSampleTreeMetadataFactory(metadataFactory, new DataMapperPreferences())
				.generateMetadata(new StringReader(json));
		// Only the first returned metadata is renamed; with an empty result or a null rootName the
		// generated names stay.
		if (!result.isEmpty() && rootName != null) {
			result.get(0).setName(rootName.getLocalPart());
		}
		return result;
	}
}

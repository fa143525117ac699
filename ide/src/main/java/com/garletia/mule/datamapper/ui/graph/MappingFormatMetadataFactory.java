/*
 * Builds graph metadata trees for the mapping formats from several sources: XML schema elements,
 * Excel files, example map objects, Java bean schemas, and JSON samples or schemas. Most methods
 * delegate to a format-specific generator wrapped around a new DefaultTreeMetadataFactoryImpl and
 * MetadataFactory, often also given the shared DataMapperPreferences. No state is kept between
 * calls. The Excel path assembles the tree itself and appends an artificial row id field made by
 * createIdFieldForFlatMetadata.
 */
package com.garletia.mule.datamapper.ui.graph;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.DataMapperPreferences;
import com.garletia.mule.datamapper.ui.editor.metadata.generators.ITreeMetadataFilter;
import com.garletia.mule.datamapper.ui.editor.metadata.service.FlatFileMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.service.HeaderDetectionPolicy;
import com.garletia.mule.datamapper.ui.editor.metadata.service.impl.BeanMetadataFactory;
import com.garletia.mule.datamapper.ui.editor.metadata.service.impl.DefaultTreeMetadataFactoryImpl;
import com.garletia.mule.datamapper.ui.editor.metadata.service.impl.ExcelMetadataGenerator;
import com.garletia.mule.datamapper.ui.editor.metadata.service.impl.JSONSampleTreeMetadataFactory;
import com.garletia.mule.datamapper.ui.editor.metadata.service.impl.JSONSchemaTreeMetadataFactory;
import com.garletia.mule.datamapper.ui.editor.metadata.service.impl.MapMetadataFactory;
import com.garletia.mule.datamapper.ui.editor.metadata.service.impl.XMLTreeMetadataFactory;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;
import com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaGlobalElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.aldetec.metadata.DataFieldType;

public class MappingFormatMetadataFactory implements IMappingFormatMetadataFactory {

	/**
	 * Creates a LONG field named "__id" under the given parent and tags it with the artificial
	 * type "_id". For Input metadata it also fills itself with the global row count; Output ids
	 * get no filling rule. createXlsMetadata adds the returned field to the metadata with
	 * TreeMetadataUtils.addField.
	 */
	public FieldMetadata createIdFieldForFlatMetadata(GraphMetadata createMetadata,
			FieldMetadata csvRootElement, MetadataType type) {
		FieldMetadata id = new FieldMetadata(createMetadata, csvRootElement);
		id.setName(new ExString("__id"));
		id.setType(new ExString(DataFieldType.LONG.getName()));
		id.setPropertyValue("__artificialType",new ExString("_id"));
		
		if (type == MetadataType.Input) {
			id.setPropertyValue("auto_filling", "global_row_count");
		}
		return id;
	}

	@Override
	public List<GraphMetadata> createXMLMetadata(SchemaGlobalElement[] roots, SchemaGlobalElement selectedItem,
			IProgressMonitor monitor, ITreeMetadataFilter filter) {
		return new XMLTreeMetadataFactory(
				new DefaultTreeMetadataFactoryImpl(new MetadataFactory()), DataMapperPreferences.getDefault())
				.generateMetadata(roots, selectedItem, monitor, filter);
	}

	@Override
	public List<GraphMetadata> createXMLMetadata(SchemaGlobalElement[] roots, SchemaGlobalElement selectedItem,
			IProgressMonitor monitor) {
		return createXMLMetadata(roots, selectedItem, monitor, null);
	}

	@Override
	public GraphMetadata createXlsMetadata(String metadataName, String filePath, MetadataType graphType,
			IProgressMonitor progressMonitor) {

		// Starts from list-shaped metadata whose root field will receive the sheet's columns.
		GraphMetadata graphMetadata = new MetadataFactory().createListMetadata();
		InputStream in;
		// If opening the file fails, the exception is thrown before the inner try, so close is
		// never called on an unassigned stream. The outer catch then wraps it in a
		// RuntimeException like any other failure.
		try {
			in = new BufferedInputStream(new FileInputStream(filePath));
			try {
				
				FlatFileMetadata fileMetadata = new ExcelMetadataGenerator().generateMetadata(in, HeaderDetectionPolicy.FORCE);
				FieldMetadata rootField = TreeMetadataUtils.getRootField(graphMetadata);
				FieldMetadata metadataRoot = fileMetadata.getMetadataRoot();
				// Each column field is reparented onto this graph's root and its metadata pointer
				// updated, so the fields belong to graphMetadata rather than the generator's tree.
				for (FieldMetadata field : metadataRoot.getChildFields()) {
					field.setParentField(rootField);
					field.setParentMetadata(graphMetadata);
					rootField.getChildFields().add(field);
				}
				graphMetadata.setName(metadataName);
				// Marks the result as flat "delimited" metadata even though its source is a
				// spreadsheet.
				graphMetadata.setType("delimited");

				// The id field is added only after all of the sheet's columns have been moved
				// under the root.
				FieldMetadata id = createIdFieldForFlatMetadata(graphMetadata, rootField, graphType);
				TreeMetadataUtils.addField(graphMetadata, id);
				return graphMetadata;
			} finally {
				in.close();
			}
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public List<GraphMetadata> createMapMetadataFromExample(Object mapResult, String metadataName,
			IProgressMonitor monitor) {
		// The metadata name becomes the local part of a QName with no namespace.
		return new MapMetadataFactory(new DefaultTreeMetadataFactoryImpl(new MetadataFactory())).createMapFromExample(
				mapResult, new QName(metadataName), monitor);
	}

	@Override
	public List<GraphMetadata> createMetadataFromSchema(final SchemaObject javaBeanClass,
			final ClassLoader classLoader, final IProgressMonitor monitor) {
		return new BeanMetadataFactory(new DefaultTreeMetadataFactoryImpl(new MetadataFactory()), DataMapperPreferences.getDefault()).createMetadataFromSchema(javaBeanClass, classLoader, monitor);
	}

	@Override
	public List<GraphMetadata> createJsonMetadataFromSample(File file, IProgressMonitor progressMonitor) throws IOException {
		return new JSONSampleTreeMetadataFactory(new DefaultTreeMetadataFactoryImpl(new MetadataFactory()), DataMapperPreferences.getDefault()).generateMetadata(file);
	}
	
	@Override
	public List<GraphMetadata> createJsonMetadataFromSchema(File file, IProgressMonitor progressMonitor) throws IOException {
		return new JSONSchemaTreeMetadataFactory(new DefaultTreeMetadataFactoryImpl(new MetadataFactory()), DataMapperPreferences.getDefault()).generateMetadata(file);
	}
}

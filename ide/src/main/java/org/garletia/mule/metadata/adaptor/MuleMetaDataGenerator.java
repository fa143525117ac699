/*
 * Turns a data mapper's format description into Mule MetaData, with one path per mapping format.
 * Java types go through the static type retriever, Map formats are rebuilt as a dynamic object
 * tree from graph metadata, XML comes from schema files plus a root element or from a payload, and
 * JSON comes from a schema file on disk. generateMetaData runs this work through SilentRunner.run
 * with null as the second argument. addChildren walks the data mapper tree recursively and calls
 * createDataTypeFromFieldType for each leaf. Any format or input case not handled yields null.
 */
package org.garletia.mule.metadata.adaptor;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.api.CloverDataMapperMetadataBuilder;
import com.garletia.mule.datamapper.ui.editor.metadata.api.IDataMapperMetadata;
import com.garletia.mule.datamapper.ui.editor.properties.IBeanFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IJSONFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMappingFormat;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.IMetadataDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.ListMetadataType;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;
import com.garletia.mule.datamapper.ui.graph.MetaDataModelDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.SimpleMetadataFieldType;
import com.garletia.mule.datamapper.ui.graph.impl.XMLFormatProperties;
import com.garletia.mule.datamapper.ui.utils.FilePathUtils;

import java.io.File;
import java.io.FileInputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.Callable;

import javax.xml.namespace.QName;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.mule.common.metadata.DefaultMetaData;
import org.mule.common.metadata.JSONSchemaMetadataModelFactory;
import org.mule.common.metadata.MetaData;
import org.mule.common.metadata.MetaDataModel;
import org.mule.common.metadata.XmlMetaDataModel;
import org.mule.common.metadata.builder.DefaultMetaDataBuilder;
import org.mule.common.metadata.builder.DynamicObjectBuilder;
import org.mule.common.metadata.builder.DynamicObjectFieldBuilder;
import org.mule.common.metadata.datatype.DataType;
import org.mule.tooling.core.model.IMuleProject;
import org.mule.tooling.properties.Activator;
import org.mule.tooling.ui.modules.core.metadata.StaticMetadataRetriever;
import org.mule.tooling.utils.SilentRunner;

public class MuleMetaDataGenerator {

	public static MetaData generateMetaData(
			final IMetadataAccessor<IMappingFormatProperties> metadata,
			final IMuleProject project) {

		// Every branch that does not return falls through to the final return null, so a caller
		// must handle a null result.
		final MetaData metaData = SilentRunner.run(new Callable<MetaData>() {

			@Override
			public MetaData call() throws Exception {
				final IMappingFormat format = metadata.getFormat();
				final IMappingFormatProperties mappingFormatProperties = metadata
						.getMappingFormatProperties();
				final IMetadataDataSourceDefinition dataSourceDefinition = mappingFormatProperties
						.getDataSourceDefinition();

				// Formats are compared by reference against the MappingFormat constants.
				if (format == MappingFormat.JAVA) {

					// A Java type alone is not enough here: without a data source definition this
					// branch returns null.
					if (dataSourceDefinition == null) {
						return null;
					}

					// The cast assumes JAVA properties are bean properties; if they are not, a
					// ClassCastException is thrown inside call().
					final IBeanFormatProperties properties = (IBeanFormatProperties) mappingFormatProperties;
					final String javaType = properties.getJavaType();

					return StaticMetadataRetriever.getStaticTypeInformation(
							javaType, project);

				} else if (format == MappingFormat.MAP) {

					final List<GraphMetadata> graphMetadata = metadata
							.getGraphMetadata();
					final IDataMapperMetadata dmMetadata = new CloverDataMapperMetadataBuilder(
							graphMetadata).build();
					final DefaultMetaDataBuilder defaultMetaDataBuilder = new DefaultMetaDataBuilder();
					final DynamicObjectBuilder<?> dynamicObjectBuilder;
					final IMetadataType type = dmMetadata.getType();
					// A list root becomes a list of dynamic objects under the root label; any
					// other root becomes a single dynamic object with that label.
					if (type instanceof ListMetadataType) {
						dynamicObjectBuilder = defaultMetaDataBuilder
								.createList().ofDynamicObject(
										dmMetadata.getLabel());
					} else {
						dynamicObjectBuilder = defaultMetaDataBuilder
								.createDynamicObject(dmMetadata.getLabel());
					}
					// Children must be added before build() is called on the outer builder, since
					// that builder produces the model passed to DefaultMetaData.
					addChildren(dynamicObjectBuilder, dmMetadata);
					return new DefaultMetaData(defaultMetaDataBuilder.build());

				} else if (format == MappingFormat.XML) {

					final XMLFormatProperties xmlFormatProperties = (XMLFormatProperties) metadata
							.getMappingFormatProperties();
					final String xmlSchema = xmlFormatProperties.getXmlSchema();
					final String[] absoluteSchemaPath = xmlFormatProperties
							.getAbsoluteSchemaPath();
					// Schema files take precedence, but only when the schema string is non-empty
					// and at least one path exists. Otherwise a MetaDataModelDataSourceDefinition
					// supplies its payload, and anything else ends in null.
					if (!StringUtils.isEmpty(xmlSchema)
							&& absoluteSchemaPath != null
							&& absoluteSchemaPath.length > 0) {

						// QName.valueOf reads "{namespace}local" or a bare local name; for example
						// "{urn:a}order" gives namespace urn:a and local part order.
						final QName rootName = QName
								.valueOf(xmlFormatProperties
										.getGlobalElementName());

						final DefaultMetaDataBuilder defaultMetaDataBuilder = new DefaultMetaDataBuilder();
						final URL[] schemaStream = new URL[absoluteSchemaPath.length];
						// Each absolute path becomes a file URL, so /tmp/a.xsd becomes
						// file:/tmp/a.xsd. A MalformedURLException here propagates out of call().
						for (int i = 0; i < absoluteSchemaPath.length; i++) {
							final String absolutePath = absoluteSchemaPath[i];
							schemaStream[i] = new File(absolutePath).toURI().toURL();
						}
						final XmlMetaDataModel xmlMetadata = defaultMetaDataBuilder
								.createXmlObject(rootName)
								.addSchemaUrlList(schemaStream).build();

						return new DefaultMetaData(xmlMetadata);

					} else if (dataSourceDefinition instanceof MetaDataModelDataSourceDefinition) {
						return new DefaultMetaData(
								((MetaDataModelDataSourceDefinition) dataSourceDefinition)
										.getPayload());
					}

				} else if (format == MappingFormat.JSON) {
					final IJSONFormatProperties jsonFormat = (IJSONFormatProperties) metadata
							.getMappingFormatProperties();
					// Only schema-file JSON is handled; any other JSON configuration returns null.
					if (jsonFormat.isJsonSchemaFile()) {
						final String dataSourceFile = jsonFormat.getDataSourceFile();
						// The stored path is resolved against the Eclipse project that backs the
						// Mule project.
						final String absolutePath = FilePathUtils.toAbsolutePath(dataSourceFile, project.getJavaProject().getProject());
						final File jsonFile = new File(absolutePath);
						if (jsonFile.exists()) {
							FileInputStream jsonSchemaStream = new FileInputStream(absolutePath);
							try {
								// IOUtils.toString(InputStream) decodes the file with the platform
								// default charset.
								String schemaString = IOUtils.toString(jsonSchemaStream);
								JSONSchemaMetadataModelFactory factory = new JSONSchemaMetadataModelFactory();
								MetaDataModel buildModel = factory.buildModel(schemaString);
								return new DefaultMetaData(buildModel);
							} finally {
								// The stream is closed whether parsing succeeds or throws.
								IOUtils.closeQuietly(jsonSchemaStream);
							}
						} else {
							// A missing schema file is only logged, and the method then returns
							// null.
							Activator.logWarning("JSON File '"+absolutePath+"' does not exists. Metadata can not be generated.");
						}
						
					}
				}

				return null;
			}
		}, null);

		return metaData;
	}

	/**
	 * Copies the metadata's children, in list order, into the given builder. Field children become
	 * simple fields, or lists of simple fields when their type is a ListMetadataType. Non-field
	 * children become nested objects or lists of objects, and the method recurses into them, so
	 * nesting depth follows the tree depth.
	 */
	protected static void addChildren(
			DynamicObjectBuilder<?> dynamicObjectBuilder,
			IDataMapperMetadata metadata) {
		final List<IDataMapperMetadata> children = metadata.getChildren();
		for (IDataMapperMetadata child : children) {
			if (child.isField()) {
				if (child.getType() instanceof ListMetadataType) {
					final ListMetadataType listType = (ListMetadataType) child
							.getType();
					// For a list field, the element type comes from the list's simple type, not
					// from the list type itself.
					dynamicObjectBuilder
							.addList(child.getLabel())
							.ofSimpleField(
									createDataTypeFromFieldType(listType
											.getSimpleType()));
				} else {
					dynamicObjectBuilder.addSimpleField(child.getLabel(),
							createDataTypeFromFieldType(child.getType()));
				}
			} else {
				if (child.getType() instanceof ListMetadataType) {
					// The object inside the list reuses the list's own label.
					DynamicObjectBuilder<?> childDynamicObjectBuilder = dynamicObjectBuilder
							.addList(child.getLabel()).ofDynamicObject(
									child.getLabel());
					addChildren(childDynamicObjectBuilder, child);
				} else {
					DynamicObjectFieldBuilder<?> childDynamicObjectBuilder = dynamicObjectBuilder
							.addDynamicObjectField(child.getLabel());
					addChildren(childDynamicObjectBuilder, child);
				}
			}
		}
	}

	/**
	 * Maps a field type to a Mule DataType by reference comparison. Number becomes DOUBLE,
	 * Calendar becomes DATE_TIME, and any unmatched value, including null, falls back to STRING.
	 */
	private static DataType createDataTypeFromFieldType(IMetadataType fieldType) {
		if (fieldType == SimpleMetadataFieldType.String) {
			return DataType.STRING;
		} else if (fieldType == SimpleMetadataFieldType.Boolean) {
			return DataType.BOOLEAN;
		} else if (fieldType == SimpleMetadataFieldType.Number) {
			return DataType.DOUBLE;
		} else if (fieldType == SimpleMetadataFieldType.Integer) {
			return DataType.INTEGER;
		} else if (fieldType == SimpleMetadataFieldType.Decimal) {
			return DataType.DECIMAL;
		} else if (fieldType == SimpleMetadataFieldType.Long) {
			return DataType.LONG;
		} else if (fieldType == SimpleMetadataFieldType.Date) {
			return DataType.DATE;
		} else if (fieldType == SimpleMetadataFieldType.Calendar) {
			return DataType.DATE_TIME;
		} else {
			return DataType.STRING;
		}
	}
}

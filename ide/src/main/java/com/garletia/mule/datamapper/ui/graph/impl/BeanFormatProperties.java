/*
 * Holds Java bean mapping settings on a graph component: a serialized class schema under the
 * schema property and a generated tree mapping under the mapping property. The abstract base
 * parses the schema into a SchemaObject and derives a Java type name from it. The input and output
 * subclasses bind to the reader or writer component and choose how the tree mapping is produced.
 * They resolve metadata from a cached connector operation first, then from data sense, then from
 * the stored schema.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.primitive.ExInteger;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.Activator;
import com.garletia.mule.datamapper.ui.editor.properties.IBeanFormatProperties;
import com.garletia.mule.datamapper.ui.graph.BeanSchemaBasedMetadataDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.ErrorPolicy;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IMetadataDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;
import com.garletia.mule.datamapper.ui.graph.MetaDataModelDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.service.impl.TreeMappingProducerImpl;
import com.welvatec.tordarel.component.tree.bean.schema.model.SchemaObject;
import com.welvatec.tordarel.component.tree.bean.schema.util.SchemaObjectReader;

import java.util.List;

import org.eclipse.core.resources.IProject;
import org.mule.common.metadata.MetaDataModel;
import org.mule.tooling.core.runtime.server.ServerDefinition;
import org.mule.tooling.metadata.cache.IMetadataCacheIO;
import org.mule.tooling.metadata.cache.MetadataCacheManager;
import org.mule.tooling.ui.modules.core.metadata.MetadataModelHelper;
import org.garletia.mule.metadata.IDataSenseService;
import org.xml.sax.SAXException;

public abstract class BeanFormatProperties extends MappingFormatProperties implements IBeanFormatProperties {

	protected IProject project;


	public BeanFormatProperties(ETLGraph graph, IProject project) {
		super(graph);
		this.project = project;
	}

	/**
	 * The superclass step runs first; then the subclass's generated mapping text is stored on the
	 * component, replacing any earlier mapping.
	 */
	@Override
	public void buildTreeMappingDefinition(ServerDefinition serverDefinition, List<IMetadataAssociation> list, IMetadataAccessor<?> metadataAccessor) {
		super.buildTreeMappingDefinition(serverDefinition, list, metadataAccessor);
		String generateTreeMapping = generateTreeMapping(serverDefinition, list, metadataAccessor);
		getComponent().setPropertyValue("mapping", generateTreeMapping);
	}


	public void setClassDefinition(String classDefinition) {
		getComponent().setPropertyValue("schema", new ExString(classDefinition));
	}


	/**
	 * Returns null rather than an empty string when no schema is stored, so getSchemaObject skips
	 * parsing.
	 */
	public String getClassDefinition() {
		ETLComponent component = getComponent();
		Object classDefPropValue = component.getPropertyValue("schema");
		return classDefPropValue != null ? classDefPropValue.toString() : null;
	}


	protected abstract String generateTreeMapping(ServerDefinition serverDefinition, List<IMetadataAssociation> list, IMetadataAccessor<?> metadataAccessor);


	/**
	 * With MetaDataModel-based metadata, the class name comes from the model's payload; otherwise
	 * it comes from the parsed schema, or is an empty string when there is none.
	 */
	public String getJavaType() {
		if (getDataSourceDefinition() instanceof MetaDataModelDataSourceDefinition) {
			MetaDataModelDataSourceDefinition definition = (MetaDataModelDataSourceDefinition) getDataSourceDefinition();
			MetaDataModel payload = definition.getPayload();
			return MetadataModelHelper.getJavaClassName(payload);
		} else {
			SchemaObject schemaObject = getSchemaObject();
			return schemaObject != null ? schemaObject.toJavaTypeString() : "";
		}
	}


	/**
	 * A parse failure is logged and returned as null, the same result as an absent schema.
	 */
	public SchemaObject getSchemaObject() {
		try {
			String serializedSchema = getClassDefinition();
			return serializedSchema != null ? SchemaObjectReader.readFromString(serializedSchema) : null;
		} catch (SAXException e) {
			Activator.logError("failed to parse schema property", e);
			return null;
		}
	}

	@Override
	public MappingFormat getMappingFormat() {
		return MappingFormat.JAVA;
	}

	/**
	 * Reader-side variant: its component is the graph's reader, and metadata comes from the
	 * operation's output or from data sense's incoming model.
	 */
	public static class BeanFormatInputProperties extends BeanFormatProperties implements IBeanFormatInputProperties {

		private ETLComponent readerComponent;
		private IDataSenseService service;


		public BeanFormatInputProperties(ETLGraph graph, IDataSenseService service, IProject project) {
			super(graph, project);
			this.service = service;
		}


		@Override
		public String generateTreeMapping(ServerDefinition serverDefinition, List<IMetadataAssociation> list, IMetadataAccessor<?> accessor) {
			return new TreeMappingProducerImpl().createTreeReaderMapping(serverDefinition, list, false, MappingFormat.JAVA, this, accessor);
		}


		@Override
		public void addMapping(IMetadataAssociation mapping) {
			addMappingToReader(mapping);
		}


		@Override
		protected ETLComponent getComponent() {
			// The reader is searched for once, on first use, and reused for every later property
			// access.
			if (readerComponent == null) {
				readerComponent = searchReaderComponent();
			}
			return readerComponent;
		}


		@Override
		public void setErrorPolicy(ErrorPolicy policy) {
			getComponent().setPropertyValue("dataPolicy", new ExString(policy.getValue()));
		}


		@Override
		public ErrorPolicy getErrorPolicy() {
			ExString errorPolicyValue = (ExString) getComponent().getPropertyValue("dataPolicy");
			// A missing, null or blank policy value falls back to STRICT; otherwise the text is
			// upper-cased and matched to an enum constant name, so a stored "strict" resolves to
			// STRICT.
			if (errorPolicyValue == null || errorPolicyValue.getValue() == null || errorPolicyValue.getValue().trim().equals(""))
				return ErrorPolicy.STRICT;
			return ErrorPolicy.valueOf(errorPolicyValue.getValue().toUpperCase());
		}


		@Override
		public void setMaxErrorCount(int max) {
			// Zero clears the property instead of storing an ExInteger, and getMaxErrorCount reads
			// an unset property back as 0, so the round trip keeps 0.
			if (max != 0) {
				getComponent().setPropertyValue("maxErrorCount", new ExInteger(max));
			} else {
				getComponent().setPropertyValue("maxErrorCount", null);
			}
		}


		@Override
		public int getMaxErrorCount() {
			if (getComponent().isPropertySet("maxErrorCount"))
				return ((ExInteger) getComponent().getPropertyValue("maxErrorCount")).getValue();
			else
				return 0;
		}

		@Override
		public IMetadataDataSourceDefinition getDataSourceDefinition() {
			// An operation name takes precedence: the cache entry for connector, operation and
			// type supplies the operation's output payload. A missing cache entry or a missing
			// data sense model yields null. Without either source, the stored bean schema is used.
			if (getOperationName() != null) {
				IMetadataCacheIO entry = MetadataCacheManager.getCacheFor(project).getMetadata(getConnectorName(), getOperationName(), getType());
				return entry == null ? null : new MetaDataModelDataSourceDefinition(entry.getOutputMetadata().getPayload());
			} else if (isDataSense()) {
				MetaDataModel inputMetadata = service.retrieveIncomingMetaDataModel();
				return inputMetadata == null ? null : new MetaDataModelDataSourceDefinition(inputMetadata);
			} else {
				return new BeanSchemaBasedMetadataDataSourceDefinition(getSchemaObject());
			}
		}
	}

	/**
	 * Writer-side variant mirroring the reader: its component is the graph's writer, and it also
	 * owns the mapping bindings and factories.
	 */
	public static class BeanFormatOutputProperties extends BeanFormatProperties implements IBeanFormatOutputProperties {

		private ETLComponent searchWriterComponent;
		private MappingBindings bindings;
		private MappingFactories factories;
		private IDataSenseService service;


		public BeanFormatOutputProperties(ETLGraph graph, IDataSenseService service, IProject project) {
			super(graph, project);
			this.service = service;
			// Both helpers are built over the same writer component, which is therefore looked up
			// during construction rather than on first use.
			factories = new MappingFactories(getComponent());
			bindings = new MappingBindings(getComponent());
		}


		public String generateTreeMapping(ServerDefinition serverDefinition, List<IMetadataAssociation> list, IMetadataAccessor<?> accessor) {
			return new TreeMappingProducerImpl().createTreeWriterMapping(serverDefinition, list, MappingFormat.JAVA, this, accessor);
		}


		@Override
		public void addMapping(IMetadataAssociation mapping) {
			addMappingToWriter(mapping);
		}


		@Override
		protected ETLComponent getComponent() {
			// The writer is searched for once and cached; the constructor's calls already fill
			// this field.
			if (searchWriterComponent == null) {
				searchWriterComponent = searchWriterComponent();
			}
			return searchWriterComponent;
		}


		@Override
		public MappingBindings getBindings() {
			return bindings;
		}


		@Override
		public MappingFactories getFactories() {
			return factories;
		}

		@Override
		public IMetadataDataSourceDefinition getDataSourceDefinition() {
			if (getOperationName() != null) {
				IMetadataCacheIO entry = MetadataCacheManager.getCacheFor(project).getMetadata(getConnectorName(), getOperationName(), getType());
				// Unlike the reader, the writer takes the cached operation's input metadata, and
				// data sense's outgoing model below.
				return entry == null ? null : new MetaDataModelDataSourceDefinition(entry.getInputMetadata().getPayload());
			} else if (isDataSense()) {
				MetaDataModel outputMetadata = service.retrieveOutgoingMetaDataModel();
				return outputMetadata == null ? null : new MetaDataModelDataSourceDefinition(outputMetadata);
			} else {
				return new BeanSchemaBasedMetadataDataSourceDefinition(getSchemaObject());
			}
		}
	}
}

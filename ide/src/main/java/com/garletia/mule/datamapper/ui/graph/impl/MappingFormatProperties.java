/*
 * Keeps a mapping format's settings as named properties on one graph component chosen by the
 * subclass through getComponent, and wires transform nodes into the graph around that component.
 * Every getter and setter reads or writes a property on that component, so the subclass decides
 * which reader or writer node the settings live on. The addMapping methods take the transform node
 * out of a MetadataAssociationAdaptor and add edges through a graph builder created once per
 * instance for the same flow. When the component is already connected, they insert a copy node in
 * front of a reader or a gather node behind a writer.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.primitive.ExBoolean;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.editor.properties.IEncodingModel;
import com.garletia.mule.datamapper.ui.graph.GraphBuilderException;
import com.garletia.mule.datamapper.ui.graph.IGraphBuilder;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;

import java.nio.charset.Charset;
import java.util.List;

import org.mule.tooling.core.MuleCorePlugin;
import org.mule.tooling.core.runtime.server.ServerDefinition;

public abstract class MappingFormatProperties implements IMappingFormatProperties {

	/**
	 * Stored as text rather than as a boolean primitive, so isTrim parses it back.
	 */
	private static final String TRIM_PROPERTY = "__trim";

	public static final String ENCODING_MODEL_PROP = "encodingModel";

	public static final String DICTIONARY_ENTRY_PROP = "dictionaryEntry";

	public static final String CACHE_IN_MEMORY_PROPERTY = "cacheInMemory";

	private ETLGraph flow;

	/**
	 * Built once in the constructor for the same flow; every edge and helper node that the
	 * addMapping methods create goes through it.
	 */
	private IGraphBuilder createGraphBuilder;

	public MappingFormatProperties(ETLGraph flow) {
		this.flow = flow;
		this.createGraphBuilder = GraphBuilderImpl.createGraphBuilder(flow);
	}

	/**
	 * Hook for subclasses to seed their properties; the base leaves the component as it is.
	 */
	public void initDefaults() {
		// default implementation. Do nothing
	}

	/**
	 * The base does nothing, so a format that doesn't override it adds no edges when an accessor's
	 * generateMappingDefinitions calls it.
	 */
	public void buildTreeMappingDefinition(ServerDefinition serverDefinition,
			List<IMetadataAssociation> mappings, IMetadataAccessor<?> accessor) {
		// this method should be overriden in children
	}

	/**
	 * The value is stored as the text from String.valueOf, so a null argument becomes "null",
	 * which isTrim later reads as false.
	 */
	public void setTrim(Boolean trim) {
		this.getComponent().setPropertyValue(TRIM_PROPERTY,
				new ExString(String.valueOf(trim)));
	}

	/**
	 * Trimming defaults to true when the property was never set; any stored text other than a
	 * case-insensitive "true" yields false.
	 */
	public Boolean isTrim() {
		Object propertyValue = this.getComponent().getPropertyValue(TRIM_PROPERTY);
		if (propertyValue != null) {
			return Boolean.parseBoolean(propertyValue.toString());
		}
		return true;
	}

	/**
	 * The key is the CSV format's target property name whatever the subclass, so every format
	 * shares one datasource property; returns null when it is unset.
	 */
	public String getDatasource() {
		Object classDefPropValue = this.getComponent().getPropertyValue(
				MappingFormat.CSV.getTargetPropertyName());
		return classDefPropValue != null ? classDefPropValue.toString() : null;
	}

	protected IGraphBuilder getGraphBuilder() {
		return createGraphBuilder;
	}

	public void setDatasource(String dictionaryEntry) {
		this.getComponent().setPropertyValue(MappingFormat.CSV.getTargetPropertyName(),
				new ExString(dictionaryEntry));
	}

	/**
	 * Falls back to UTF-8 when the charset property is missing or empty; a name the JVM does not
	 * know makes Charset.forName throw instead of falling back.
	 */
	public IEncodingModel getEncoding() {

		Charset defaultCharset = Charset.forName("UTF-8");

		Object propertyValue = this.getComponent()
				.getPropertyValue(getCharacterSetPropertyName());
		if (propertyValue != null && !propertyValue.toString().isEmpty()) {
			defaultCharset = Charset.forName(propertyValue.toString());
		}

		return new Encoding(defaultCharset);
	}

	/**
	 * Stores the canonical charset name under the same key that getEncoding reads, so a round trip
	 * gives back an equal charset.
	 */
	public void setEncoding(IEncodingModel encodingComponent) {
		this.getComponent().setPropertyValue(getCharacterSetPropertyName(),
				new ExString(encodingComponent.getEncoding().name()));
	}

	/**
	 * Subclasses return the node that holds all these properties; it is asked for on each access,
	 * not cached here.
	 */
	protected abstract ETLComponent getComponent();

	/**
	 * Connects the mapping's transform to this reader so that each input metadata keeps a single
	 * output from the reader. For each output connector carrying the same metadata as the
	 * mapping's input, an existing SIMPLE_COPY target is reused; any other target is moved behind
	 * a new copy node named "Duplicate <input name>" that the reader now feeds. The transform is
	 * then linked from that copy node, or straight from the reader when nothing matched. Example:
	 * the reader feeds transform A with metadata M; adding B with M gives reader→copy, copy→A,
	 * copy→B.
	 */
	protected void addMappingToReader(IMetadataAssociation mapping) {
		ETLComponent transform = ((MetadataAssociationAdaptor) mapping).getEtlComponent();
		ETLComponent sourceComponent = this.getComponent();

		// If it is already attached the reader must to create a new Simple Copy
		// Node
		if (!sourceComponent.getOutputConnectors().isEmpty()) {

			List<Connector> outputConnectors = sourceComponent.getOutputConnectors();
			for (Connector connector : outputConnectors) {

				if (connector.getMetadata().equals(mapping.getInput())) {
					ETLComponent target = connector.getTarget();
					if (target.getType().getValue().equals("SIMPLE_COPY")) {
						sourceComponent = target;
					} else {
						try {
							sourceComponent = this.getGraphBuilder().addSimpleCopyNode(
									"Duplicate " + mapping.getInput().getName());
							// The old connector keeps its target and now starts at the copy node,
							// so the earlier transform stays connected.
							connector.detachSource();
							connector.attachSource(sourceComponent.getFreeOutputPort());
							this.getGraphBuilder().addConnectorEdge(this.getComponent(),
									sourceComponent, mapping.getInput().getId());
						} catch (GraphBuilderException e) {
							// The error is only logged; sourceComponent keeps whatever it was last
							// assigned, and the final edge is still added from it.
							MuleCorePlugin.logError("Error while creating Reader Mapping", e);
						}
					}
				}
			}
		}

		this.getGraphBuilder().addConnectorEdge(sourceComponent, transform,
				mapping.getInput().getId());
	}

	/**
	 * Like addMappingToReader, but looks only at the first output connector whatever its metadata,
	 * so all transforms of a flat reader share one copy node named "Simple Copy".
	 */
	protected void addMappingToFlatReader(IMetadataAssociation mapping) {
		ETLComponent transform = ((MetadataAssociationAdaptor) mapping).getEtlComponent();
		ETLComponent sourceComponent = this.getComponent();

		// If it is already attached the reader must to create a new Simple Copy
		// Node
		if (!sourceComponent.getOutputConnectors().isEmpty()) {
			Connector connector = (Connector) sourceComponent.getOutputConnectors().get(0);

			ETLComponent target = connector.getTarget();
			if (target.getType().getValue().equals("SIMPLE_COPY")) {
				sourceComponent = target;
			} else {
				try {
					sourceComponent = this.getGraphBuilder().addSimpleCopyNode("Simple Copy");
					connector.detachSource();
					connector.attachSource(sourceComponent.getFreeOutputPort());
					this.getGraphBuilder().addConnectorEdge(this.getComponent(), sourceComponent,
							mapping.getInput().getId());
				} catch (GraphBuilderException e) {
					MuleCorePlugin.logError("Error while creating Reader Mapping", e);
				}
			}
		}

		this.getGraphBuilder().addConnectorEdge(sourceComponent, transform,
				mapping.getInput().getId());
	}

	/**
	 * No gather node is involved here: the transform is linked straight to the writer under the
	 * output metadata's id.
	 */
	protected void addMappingToWriter(IMetadataAssociation mapping) {
		ETLComponent transform = ((MetadataAssociationAdaptor) mapping).getEtlComponent();

		this.getGraphBuilder().addConnectorEdge(transform, this.getComponent(),
				mapping.getOutput().getId());
	}

	/**
	 * Mirror of addMappingToFlatReader on the input side. When the writer already has an input
	 * connector, the first connector's source is reused if it is a SIMPLE_GATHER node. Otherwise a
	 * new gather node is placed between that source and the writer, and the transform then feeds
	 * the gather node.
	 */
	protected void addMappingToFlatWriter(IMetadataAssociation mapping) {
		ETLComponent transform = ((MetadataAssociationAdaptor) mapping).getEtlComponent();
		ETLComponent targetComponent = this.getComponent();

		// If it is already attached the writer must to create a new Simple
		// Gather Node
		if (!targetComponent.getInputConnectors().isEmpty()) {
			Connector connector = (Connector) targetComponent.getInputConnectors().get(0);

			ETLComponent source = connector.getSource();
			if (source.getType().getValue().equals("SIMPLE_GATHER")) {
				targetComponent = source;
			} else {
				try {
					targetComponent = this.getGraphBuilder().addSimpleGatherNode("Simple Gather");
					// The existing connector keeps its source and now ends at the gather node's
					// free input port.
					connector.detachTarget();
					connector.attachTarget(targetComponent.getFreeInputPort());
					this.getGraphBuilder().addConnectorEdge(targetComponent,
							this.getComponent(), mapping.getOutput().getId());
				} catch (GraphBuilderException e) {
					MuleCorePlugin.logError("Error while creating Writer Mapping", e);
				}
			}
		}

		this.getGraphBuilder().addConnectorEdge(transform, targetComponent,
				mapping.getOutput().getId());
	}

	/**
	 * Linear scan of the graph for the first component whose type text equals the reader name
	 * given by a fresh component from this format's factory; returns null when no component
	 * matches.
	 */
	protected ETLComponent searchReaderComponent() {

		List<ETLComponent> components = this.getGraph().getComponents();

		for (ETLComponent etlComponent : components) {
			if (etlComponent
					.getType()
					.toString()
					.equals(this
							.getMappingFormat()
							.getFactory()
							.createMappingFormatComponent()
							.getReaderComponentName())) {
				return etlComponent;
			}
		}

		return null;

	}

	/**
	 * Same scan as searchReaderComponent, matched against the writer name instead.
	 */
	protected ETLComponent searchWriterComponent() {

		List<ETLComponent> components = this.getGraph().getComponents();

		for (ETLComponent etlComponent : components) {
			if (etlComponent
					.getType()
					.toString()
					.equals(this
							.getMappingFormat()
							.getFactory()
							.createMappingFormatComponent()
							.getWriterComponentName())) {
				return etlComponent;
			}
		}

		return null;

	}

	public ETLGraph getGraph() {
		return this.flow;
	}

	/**
	 * Key used by both getEncoding and setEncoding; subclasses may override it to store the
	 * charset under another name.
	 */
	public String getCharacterSetPropertyName() {
		return "charset";
	}

	public void setConnectorName(String name) {
		getComponent().setPropertyValue("__connectorName", new ExString(name));
	}

	/**
	 * Stored as an ExBoolean, unlike the other flags, and read back through its text in
	 * isDataSense.
	 */
	public void setDataSense(Boolean metadata) {
		getComponent().setPropertyValue("__metadata", new ExBoolean(metadata));

	}

	/**
	 * False when the property is missing or its text is anything but a case-insensitive "true".
	 */
	public boolean isDataSense() {
		Object propertyValue = getComponent().getPropertyValue("__metadata");
		if (propertyValue != null && Boolean.parseBoolean(propertyValue.toString())) {
			return true;
		} else {
			return false;
		}
	}

	public void setOperationName(String name) {
		getComponent().setPropertyValue("__operationName", new ExString(name));

	}

	public void setType(String name) {
		getComponent().setPropertyValue("__typeName", new ExString(name));

	}

	public String getOperationName() {
		Object propertyValue = getComponent().getPropertyValue("__operationName");
		return propertyValue != null ? propertyValue.toString() : null;
	}

	public String getType() {
		Object propertyValue = getComponent().getPropertyValue("__typeName");
		return propertyValue != null ? propertyValue.toString() : null;
	}

	public String getConnectorName() {
		Object propertyValue = getComponent().getPropertyValue("__connectorName");
		return propertyValue != null ? propertyValue.toString() : null;
	}

	public void setInMemoryCache(boolean inMemoryCache) {
		this.getComponent().setPropertyValue(CACHE_IN_MEMORY_PROPERTY, new ExString(String.valueOf(inMemoryCache)));
	}

	/**
	 * In-memory caching is off unless the property was set to text that parses as true.
	 */
	public boolean isInMemoryCache() {
		Object inMemoryCacheProperty = this.getComponent().getPropertyValue(CACHE_IN_MEMORY_PROPERTY);
		if (inMemoryCacheProperty != null) {
			return Boolean.parseBoolean(inMemoryCacheProperty.toString());
		}
		return false;
	}

}

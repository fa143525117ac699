/*
 * Adapts an ETL graph to the data mapper flow interface, so edits made through this class land
 * directly in that graph. Name and description are kept in fields and also written into graph
 * properties. Each mapping is held in a list, added as a component in the graph, and registered
 * with both the input and output format properties. Lookups, connections and dictionary arguments
 * are read from and written to the graph on each call. A mapping built by createMapping becomes
 * part of the flow only once it is passed to addMapping.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.gui.model.AbstractLookupTable;
import com.tordarel.gui.model.Connection;
import com.tordarel.gui.model.Connector;
import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.LookupTable;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.Activator;
import com.garletia.mule.datamapper.ui.graph.GraphBuilderException;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IGraphBuilder;
import com.garletia.mule.datamapper.ui.graph.IGraphLayout;
import com.garletia.mule.datamapper.ui.graph.IInputArgumentsAccessor;
import com.garletia.mule.datamapper.ui.graph.ILookupTable;
import com.garletia.mule.datamapper.ui.graph.ILookupTableFactory;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatMetadataFactory;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IOutputArgumentsAccessor;
import com.garletia.mule.datamapper.ui.graph.IPreviewDataAccessor;
import com.garletia.mule.datamapper.ui.graph.LookupType;
import com.garletia.mule.datamapper.ui.graph.MappingFormatMetadataFactory;
import com.garletia.mule.datamapper.ui.graph.MetadataType;
import com.garletia.mule.datamapper.ui.graph.ScriptType;
import com.garletia.mule.datamapper.ui.graph.ValidationMessage;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.CoreException;
import org.mule.tooling.core.MuleCorePlugin;
import org.mule.tooling.core.MuleRuntime;
import org.mule.tooling.core.model.IMuleProject;
import org.osgi.framework.Version;

/**
 * Default implementation for {@link IDataMapperFlow}. This is an adaptor using
 * the {@link ETLGraph}.
 * 
 */
public class DataMapperFlowImpl implements IDataMapperFlow {
	
	/**
	 * Property key that addLookup sets on lookup metadata to mark it with the Lookup metadata
	 * type.
	 */
	public static final String METADATA_TYPE = "_type";
	public static final String DATA_FORMAT = "_data_format";

	private final IGraphBuilder graphBuilder;
	private final IGraphLayout graphLayout;
	
	private String name;
	private String description;
	private final ETLGraph relatedCloverGraph;

	/**
	 * Caller-supplied list, stored as given and changed in place by addMapping, removeMapping and
	 * clearMappings, so it must be modifiable.
	 */
	private List<IMetadataAssociation> mappings;

	/**
	 * Set through setFile; when present, getMuleProject resolves the project from it.
	 */
	private IFile sourceFile;


	private IMappingFormatMetadataFactory metadataFactory;

	private MetadataAccessor<? extends IMappingFormatProperties> inputMetadataAccessor;

	private MetadataAccessor<? extends IMappingFormatProperties> outputMetadataAccessor;

	/**
	 * Replaceable through setInputArgumentAccessor; the default is built in the constructor over
	 * the related graph.
	 */
	private IInputArgumentsAccessor argumentAccessor;
	
	public DataMapperFlowImpl(String name,
			String description, ETLGraph relatedCloverGraph,
			List<IMetadataAssociation> mappings, IGraphBuilder graphBuilder, IGraphLayout graphLayout, 
			MetadataAccessor<? extends IMappingFormatProperties> inputMetadataAccessor, MetadataAccessor<? extends IMappingFormatProperties> outputMetadataAccessor) {
		super();
		this.name = name;
		this.description = description;
		this.metadataFactory = new MappingFormatMetadataFactory();
		this.mappings = mappings;
		this.relatedCloverGraph = relatedCloverGraph;
		this.graphBuilder = graphBuilder;
		this.graphLayout = graphLayout;
		this.inputMetadataAccessor = inputMetadataAccessor;
		this.outputMetadataAccessor = outputMetadataAccessor;
		// Must run after relatedCloverGraph is assigned above, because the accessor reads the
		// graph through getRelatedCloverGraph.
		this.argumentAccessor = new DefaultInputArgumentAccessor(getRelatedCloverGraph());
	}

	private void validateGraphInitialized() {
		if(getRelatedCloverGraph() == null) {
			throw new IllegalStateException(" The graph was not propretly initialized ");
		}
	}
	
	@Override
	public void setName(String name) {
		// Checked before the field is written, so with no graph the call throws and the stored
		// name stays unchanged.
		validateGraphInitialized();
		this.name = name;
		getRelatedCloverGraph().setPropertyValue(ETLGraph.NAME_PROPERTY, name);
	}
	@Override
	public void setDescription(String description) {
		validateGraphInitialized();
		this.description = description;
		getRelatedCloverGraph().setPropertyValue(ETLGraph.DESCRIPTION_PROPERTY, description);
	}
	@Override
	public String getName() {
		return name;
	}

	@Override
	public String getDescription() {
		return description;
	}

	public ETLGraph getRelatedCloverGraph() {
		return relatedCloverGraph;
	}

	@Override
	public List<IMetadataAssociation> getMappings() {
		// Read-only view of the live list: later addMapping or removeMapping calls show through
		// it, but callers cannot change it.
		return Collections.unmodifiableList(mappings);
	}

	@Override
	public IMetadataAssociation createMapping(GraphMetadata input, GraphMetadata output,
            ScriptType type,
            String mappingCode,String filter) {
		try {
			// The name joins both metadata context names; for example, contexts a and b give
			// Foreach 'a' -> 'b'.
			String componentName = new StringBuilder("Foreach '").append(TreeMetadataUtils.getMetadataContextName(input)).append("' -> '").append(TreeMetadataUtils.getMetadataContextName(output)).append("'").toString();
			ETLComponent transform = getGraphBuilder().createMappingNode(componentName, type, mappingCode);
			// The layout slot is picked from the current mapping count, and the component is
			// neither added to the graph nor to the list here, so callers follow up with
			// addMapping.
			transform.setLocation(graphLayout.getReformatLocation(mappings.size()));
			if (filter != null) {
				// A non-null filter is stored under the __xpath_cond property; null leaves the
				// property unset.
				transform.setPropertyValue("__xpath_cond", new ExString(filter));
			}
			return new MetadataAssociationAdaptor(transform, input, output);
		} catch (GraphBuilderException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public void addMapping(IMetadataAssociation mapping) {
		mappings.add(mapping);
		// Only MetadataAssociationAdaptor instances are accepted here; any other type fails with
		// ClassCastException at this cast.
		ETLComponent transform = ((MetadataAssociationAdaptor)mapping).getEtlComponent();
		relatedCloverGraph.addComponent(transform);
		// The mapping is registered with the format properties of both sides, which needs both
		// metadata accessors to be set.
		inputMetadataAccessor.getMappingFormatProperties().addMapping(mapping);
		outputMetadataAccessor.getMappingFormatProperties().addMapping(mapping);
	}

	@Override
	public void removeMapping(IMetadataAssociation mapping) {
		// The type is checked before any change, so a foreign association leaves both the graph
		// and the list untouched.
		if (!(mapping instanceof MetadataAssociationAdaptor)) {
			throw new IllegalArgumentException();
		}
		
		doRemoveMapping(mapping);
				
		mappings.remove(mapping);
	}

	private void doRemoveMapping(IMetadataAssociation mapping) {
		ETLComponent etlComponent = ((MetadataAssociationAdaptor)mapping).getEtlComponent();
		ETLGraph cloverGraph = getRelatedCloverGraph();
		// Assumes the mapping component has at least one input connector; the source of its first
		// connector is the component feeding it.
		ETLComponent source = etlComponent.getInputConnectors().get(0).getSource();
		// a simple copy feeding only this mapping is removed along with it
		if (source.getType().getValue().equals("SIMPLE_COPY") &&
			source.getOutputConnectors().size() == 1) {
			doRemove(cloverGraph, source);
			
		}
		doRemove(cloverGraph, etlComponent);
	}

	public static void doRemove(ETLGraph cloverGraph,
			ETLComponent etlComponent) {
		// Removes the component itself, then detaches both ends of each input and output connector
		// and drops that connector from the graph, so no connector is left pointing at the removed
		// component.
		cloverGraph.getComponents().remove(etlComponent);
		for (Connector connector : etlComponent.getInputConnectors()) {
			connector.detachSource();
			connector.detachTarget();
			cloverGraph.removeElement(connector);
		}
		for (Connector connector : etlComponent.getOutputConnectors()) {
			connector.detachSource();
			connector.detachTarget();
			cloverGraph.removeElement(connector);
		}
	}

	@Override
	public void clearMappings() {
		// The loop only removes graph components and leaves the list alone, so iteration is not
		// disturbed; the list is emptied afterwards in one step.
		for (IMetadataAssociation mapping : this.mappings) {
			doRemoveMapping(mapping);
		}
		mappings.clear();
	}
	
	@Override
	public void generateMappingDefinitions() {
		// Input reference counters are reset before the input definitions are generated, while
		// output counters are reset after the output definitions are generated; in both cases the
		// counts are then rebuilt from the mappings below.
		if(inputMetadataAccessor != null) {
			List<GraphMetadata> inputMetadata = inputMetadataAccessor.getGraphMetadata();
			for (GraphMetadata metadata : inputMetadata) {
				TreeMetadataUtils.resetReferenceCounter(metadata);
			}
			inputMetadataAccessor.generateMappingDefinitions(this);
		}
		
		if(outputMetadataAccessor != null) {
			outputMetadataAccessor.generateMappingDefinitions(this);
			List<GraphMetadata> outputMetadata = outputMetadataAccessor.getGraphMetadata();
			for (GraphMetadata metadata : outputMetadata) {
				TreeMetadataUtils.resetReferenceCounter(metadata);
			}
		}
		
		if(mappings != null) {
			// Each mapping adds one to both its input and its output metadata, so metadata that is
			// the input of two mappings ends with two increments after its reset.
			for (IMetadataAssociation mapping : mappings) {
				TreeMetadataUtils.incrementReferenceCounter(mapping.getInput());
				TreeMetadataUtils.incrementReferenceCounter(mapping.getOutput());				
			}
		}
		
	}
	
	@Override
	public List<ILookupTable> getLookupTables() {
		List<ILookupTable> result = new ArrayList<ILookupTable>();
		List<LookupTable> lookupTables = getRelatedCloverGraph().getLookupTables();
		for (LookupTable lookupTable : lookupTables) {
			// Each table stores its metadata id and its lookup type name as properties; a type
			// name that matches no LookupType constant makes valueOf throw
			// IllegalArgumentException.
			String metadataId =  lookupTable.getPropertyValue(AbstractLookupTable.METADATA_PROPERTY).toString();
			String lookupTypeName = lookupTable.getPropertyValue(LookupTableAdaptor.LOOKUP_TYPE).toString();
			LookupType lookupType = LookupType.valueOf(lookupTypeName);
			GraphMetadata metadata =  getRelatedCloverGraph().getMetadata(metadataId);
			result.add(new LookupTableFactoryImpl(getRelatedCloverGraph()).buildAdaptor(lookupType, metadata, lookupTable));
		}
		return Collections.unmodifiableList(result);
	}

	@Override
	public boolean removeLookup(ILookupTable lookup) {
		ILookupTableAdaptor lookupImpl = (ILookupTableAdaptor) lookup;
		// The lookup's metadata is dropped too; the returned flag reports only whether the lookup
		// table itself was in the graph.
		getRelatedCloverGraph().getMetadata().remove(lookupImpl.getMetadata());
		return getRelatedCloverGraph().getLookupTables().remove(lookupImpl.getLookupTable());
	}

	@Override
	public void addLookup(ILookupTable lookup) {
		ILookupTableAdaptor lookupImpl = (ILookupTableAdaptor) lookup;
		// The metadata is tagged as Lookup before it is added, and it is added ahead of the table
		// that uses it.
		lookupImpl.getMetadata().setPropertyValue(METADATA_TYPE, MetadataType.Lookup.name());
		getRelatedCloverGraph().addMetadata(lookupImpl.getMetadata());
		getRelatedCloverGraph().addLookupTable(lookupImpl.getLookupTable());
	}
	
	
	@Override
	public IFile getFile() {
		return this.sourceFile;
	}
	
	@Override
	public void setFile(IFile file) {
		this.sourceFile = file;
	}
	
	
	@Override
	public List<Connection> getConnections() {
		// Read-only view of the graph's live connection list; removeConnection edits that list
		// directly.
		return Collections.unmodifiableList(this.relatedCloverGraph.getConnections());
	}
	@Override
	public void addConnection(Connection connection) {
		this.relatedCloverGraph.addConnection(connection);
	}
	@Override
	public void removeConnection(Connection connection) {
		this.relatedCloverGraph.getConnections().remove(connection);
	}

	@Override
	public ILookupTableFactory getLookupTableFactory() {
		// A new factory bound to the graph is built on each call; the same holds for the preview
		// and output argument accessors.
		return new LookupTableFactoryImpl(getRelatedCloverGraph());
	}

	@Override
	public IMappingFormatMetadataFactory getMetadataFactory() {
		return this.metadataFactory;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <I extends IMappingFormatProperties>  IMetadataAccessor<I> getInputMetadata() {
		// Unchecked cast: the type argument is chosen by the caller and not verified, so a wrong
		// choice fails only where the properties are used as that type.
		return (IMetadataAccessor<I>) inputMetadataAccessor;
	}

	@SuppressWarnings("unchecked")
	@Override
	public <O extends IMappingFormatProperties>  IMetadataAccessor<O> getOutputMetadata() {
		return (IMetadataAccessor<O>) outputMetadataAccessor;
	}
	
	
    @Override
    public IPreviewDataAccessor getPreviewDataAccessor() {
        return new PreviewDataAccessorAdapter(getRelatedCloverGraph());
    }
 
	@Override
	public List<ValidationMessage> validate(IMuleProject muleProject) {
		List<ValidationMessage> result = new ArrayList<ValidationMessage>();
		List<IMetadataAssociation> mappings = getMappings();
		// Iterates over an array copy, and an exception from one mapping is logged and skipped so
		// the remaining mappings are still validated.
		for (IMetadataAssociation association : mappings.toArray(new IMetadataAssociation[mappings.size()])) {
			try {
				result.addAll(association.validate(muleProject));	
			} catch(Exception e) {
				Activator.logError("Error while validating", e);
				e.printStackTrace();
			}
		}
		return result;
	}
	
	@Override
	public IGraphBuilder getGraphBuilder() {
		return graphBuilder;
	}
	
	@Override
	public IGraphLayout getGraphLayout() {
		return graphLayout;
	}

	@Override
	public IMuleProject getMuleProject() {
		// With a file set, the project is resolved from the file's Eclipse project; a
		// CoreException, or no file at all, falls back to the project of the current design
		// context.
		if (getFile() != null)
			try {
				return MuleRuntime.create(getFile().getProject());
			} catch (CoreException e) {
			}
		return MuleCorePlugin.getDesignContext().getMuleProject();
	}
	
	@Override
	public IInputArgumentsAccessor getInputArgumentAccessor() {
		return this.argumentAccessor;
	}
	
	@Override
	public void setInputArgumentAccessor(IInputArgumentsAccessor inputArgumentAccessor) {
		this.argumentAccessor = inputArgumentAccessor;
	}
	
	
	@Override
	public IOutputArgumentsAccessor getOutputArgumentAccessor() {
		return new DefaultOutputArgumentAccessor(getRelatedCloverGraph());
	}
	
	@Override
	public Version getDMVersion() {
		// The version is read from the graph's __version property, so "3.5.0" gives 3.5.0; when
		// the property is absent the empty version is returned, which compares lower than any
		// non-zero version, and a malformed string makes parseVersion throw
		// IllegalArgumentException.
		Object versionProperty = getRelatedCloverGraph().getPropertyValue("__version");
		if(versionProperty != null) {
			return Version.parseVersion(versionProperty.toString());
		}
		
		return Version.emptyVersion;
	}


}

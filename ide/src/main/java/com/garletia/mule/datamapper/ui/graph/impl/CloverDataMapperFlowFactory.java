/*
 * Creates the data mapper flow model, either empty for a project or from an ETL graph that is
 * already loaded. The loading path sorts the graph's metadata into input and output lists. It then
 * finds the reader and writer components of known formats to build their format properties, turns
 * reformat components into mappings and drops corrupted ones. Finally it wraps everything with a
 * graph builder, a layout and two metadata accessors. The resulting flow is passed through the
 * version migrator before it is returned.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.tordarel.gui.model.ETLComponent;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.ResourceLoader;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.Activator;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMappingFormat;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatComponent;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.MappingFormatManager;
import com.garletia.mule.datamapper.ui.graph.MetadataType;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.resources.IProject;
import org.mule.tooling.core.MuleCorePlugin;
import org.mule.tooling.core.model.IMuleProject;
import org.garletia.mule.metadata.IDataSenseService;

public class CloverDataMapperFlowFactory {

    public static DataMapperFlowImpl createNewDataMapperFlow(IMuleProject muleProject) {
        IProject project = muleProject.getJavaProject().getProject();
        // The graph gets a freshly created identifier and a resource loader bound to the project.
        ETLGraph etlGraph = new ETLGraph(ETLGraph.createGraphIdentifier(), new ResourceLoader(project));
        GraphBuilderImpl graphBuilder = new GraphBuilderImpl(etlGraph);
        // Only a new graph is stamped with the plugin's current version here.
        graphBuilder.updateVersion(Activator.getDefault().getVersion());
        GraphLayoutImpl graphLayout = new GraphLayoutImpl();
        MetadataAccessor<?> inputMetadataAccessor = MetadataAccessor.create(new ArrayList<GraphMetadata>(), new Reader<IMappingFormatProperties>(),
                etlGraph, null);
        MetadataAccessor<?> outputMetadataAccessor = MetadataAccessor.create(new ArrayList<GraphMetadata>(), new Writer<IMappingFormatProperties>(),
                etlGraph, null);
        // A new flow has no name, description, mappings or format properties; its accessors start
        // with empty metadata lists.
        return new DataMapperFlowImpl(null, null, etlGraph, new ArrayList<IMetadataAssociation>(), graphBuilder, graphLayout, inputMetadataAccessor,
                outputMetadataAccessor);
    }

    public static IDataMapperFlow createFromETLGraph(ETLGraph graph, IDataSenseService dataSenseService, IProject project) {
        String name = graph.getPropertyValue(ETLGraph.NAME_PROPERTY).toString();
        String description = graph.getPropertyValue(ETLGraph.DESCRIPTION_PROPERTY).toString();
        List<ETLComponent> components = graph.getComponents();
        List<GraphMetadata> inputMetadata = new ArrayList<GraphMetadata>();
        List<GraphMetadata> outputMetadata = new ArrayList<GraphMetadata>();
        List<GraphMetadata> metadata = graph.getMetadata();
        for (GraphMetadata graphMetadata : metadata) {
            // Metadata without a "_type" property, or of another type such as lookup, belongs to
            // neither list.
            Object metadataType = graphMetadata.getPropertyValue("_type");
            if (metadataType != null) {
                MetadataType type = MetadataType.valueOf(metadataType.toString());
                if (type == null) {
                    continue;
                }
                if (type == MetadataType.Input) {
                    inputMetadata.add(graphMetadata);
                } else if (type == MetadataType.Output) {
                    outputMetadata.add(graphMetadata);
                }
            }
        }
        IMappingFormatProperties readerInfo = null;
        IMappingFormatProperties writerInfo = null;
        List<IMetadataAssociation> mappings = new ArrayList<IMetadataAssociation>();
        List<ETLComponent> componentsToDelete = new ArrayList<ETLComponent>();
        // Each component is checked both as a possible format endpoint and as a mapping.
        for (ETLComponent etlComponent : components) {
            ExString formatProp = (ExString) etlComponent.getPropertyValue("_data_format");
            IMappingFormat format = null;
            if (formatProp != null) {
                // The format is resolved by the id stored in the component's "_data_format"
                // property; components without it skip the reader and writer checks.
                format = MappingFormatManager.getDefault().searchFormatById(formatProp.getValue());
            }

            if (format != null) {
                IMappingFormatComponent createMappingFormatComponent = format.getFactory().createMappingFormatComponent();
                // A component is the reader if its type equals the format's reader component name,
                // and the writer if it equals the writer name; if several match, the last one
                // scanned wins.
                if (etlComponent.getType().getValue().equals(createMappingFormatComponent.getReaderComponentName())) {
                    readerInfo = format.getFactory().createInputMappingFormatProperties(graph, dataSenseService, project);
                }
                if (etlComponent.getType().getValue().equals(createMappingFormatComponent.getWriterComponentName())) {
                    writerInfo = format.getFactory().createOutputMappingFormatProperties(graph, dataSenseService, project);
                }
            }
            // Every component of type "REFORMAT" is treated as one mapping between an input and an
            // output.
            if (etlComponent.getType().getValue().equals("REFORMAT")) {
                MetadataAssociationAdaptor metadataAssociationAdaptor = new MetadataAssociationAdaptor(etlComponent);
                // Check if it's a corrupted mapping and remove later
                if (metadataAssociationAdaptor.getInput() == null || metadataAssociationAdaptor.getOutput() == null) {
                    componentsToDelete.add(etlComponent);
                    continue;
                }

                mappings.add(metadataAssociationAdaptor);
            }
        }

        // Corrupted mappings are removed only after the scan ends, each one logged by name first.
        for (ETLComponent toDelete : componentsToDelete) {
            MuleCorePlugin.logInfo("Corrupted element " + toDelete.getName() + " and is going to be deleted");
            DataMapperFlowImpl.doRemove(graph, toDelete);
        }
        GraphBuilderImpl graphBuilder = new GraphBuilderImpl(graph);
        GraphLayoutImpl graphLayout = new GraphLayoutImpl();
        // Reader and writer properties stay null when no matching component was found.
        MetadataAccessor<IMappingFormatProperties> inputMetadataAccessor = MetadataAccessor.create(inputMetadata, new Reader<IMappingFormatProperties>(),
                graph, readerInfo);
        MetadataAccessor<IMappingFormatProperties> outputMetadataAccessor = MetadataAccessor.create(outputMetadata, new Writer<IMappingFormatProperties>(),
                graph, writerInfo);
        DataMapperFlowImpl dataMapperFlowImpl = new DataMapperFlowImpl(name, description, graph, mappings, graphBuilder, graphLayout, inputMetadataAccessor,
                outputMetadataAccessor);
        DataMapperVersionMigrator dataMapperVersionMigrator = new DataMapperVersionMigrator();
        // Migration receives the fully assembled flow, after the corrupted components were
        // removed.
        dataMapperVersionMigrator.migrate(dataMapperFlowImpl);
        return dataMapperFlowImpl;
    }

}

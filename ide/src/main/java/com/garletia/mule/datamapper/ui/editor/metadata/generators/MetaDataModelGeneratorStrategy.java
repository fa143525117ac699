/*
 * Produces graph metadata from the MetaDataModel payload held by the data source, leaving the
 * whole conversion to a MetadataModelToGraphMetadataAdapter. The one-argument constructor builds a
 * default adapter over a DefaultTreeMetadataFactoryImpl and new preferences; the two-argument one
 * takes a ready-made adapter. The progress monitor is ignored, and isComplete always returns true.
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

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * MetaDataModel generator strategy : generates the metadata from the MetaDataModel payload of the data source
 *
 */
public class MetaDataModelGeneratorStrategy implements IMetadataGeneratorStrategy,
        IMappingFormatPropertiesModifier {

    private MetadataModelToGraphMetadataAdapter adapter;
    private MetaDataModelDataSourceDefinition dataSource;

    public MetaDataModelGeneratorStrategy(MetaDataModelDataSourceDefinition dataSource) {
        this(dataSource, new MetadataModelToGraphMetadataAdapter(new DefaultTreeMetadataFactoryImpl(
                new MetadataFactory()), new DataMapperPreferences()));
    }

    public MetaDataModelGeneratorStrategy(MetaDataModelDataSourceDefinition dataSource,
            MetadataModelToGraphMetadataAdapter adapter) {
        this.adapter = adapter;
        this.dataSource = dataSource;
    }

    public List<GraphMetadata> generateMetadata(IProgressMonitor progressMonitor) {
        // The payload is read on each call, so payload changes made after construction are picked
        // up.
        return adapter.adapt(dataSource.getPayload());
    }

    public MetadataModelToGraphMetadataAdapter getAdapter() {
        return adapter;
    }

    public MetaDataModelDataSourceDefinition getDataSource() {
        return dataSource;
    }

    public boolean isComplete() {
        return true;
    }

    public void setProperties(IMappingFormatProperties properties) {
        // Defaults are applied first, so initDefaults cannot undo the DataSense flag set just
        // after it. The flag is set only on properties that are metadata-model-aware.
        properties.initDefaults();
        if (properties instanceof IMetaDataModelAware) {
            IMetaDataModelAware metadataModelEnabledProperty = (IMetaDataModelAware) properties;
            metadataModelEnabledProperty.setDataSense(true);
        }
    }

}

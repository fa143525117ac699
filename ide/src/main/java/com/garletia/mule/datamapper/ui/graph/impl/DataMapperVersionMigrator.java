package com.garletia.mule.datamapper.ui.graph.impl;

import com.garletia.mule.datamapper.ui.Activator;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;

import java.util.List;

import org.osgi.framework.Version;

/**
 * Brings an older DataMapper graph up to date and then stamps it with the running plugin version.
 */
public class DataMapperVersionMigrator {
	
	/**
	 * 
	 * Migrate the datamapperflow depending on version compability
	 * 
	 * @param dataMapperFlow
	 */
	public void migrate(DataMapperFlowImpl dataMapperFlow) {
		// Migration steps run before the version is updated, since each step decides from the old
		// stored version.
		to350Version(dataMapperFlow);
		GraphBuilderImpl graphBuilder = new GraphBuilderImpl(dataMapperFlow.getRelatedCloverGraph());
		graphBuilder.updateVersion(Activator.getDefault().getVersion());
	}

	/**
	 * 
	 * To migrate to 3.5.0 version the mappings are removed and added again
	 * 
	 * @param dataMapperFlowImpl
	 */
	public void to350Version(DataMapperFlowImpl dataMapperFlowImpl) {
		
		// Applies only to graphs older than 3.5.0, including unversioned ones read as 0.0.0.
		if(dataMapperFlowImpl.getDMVersion().compareTo(Version.parseVersion("3.5.0"))<0) {
					
			List<IMetadataAssociation> mappings = dataMapperFlowImpl.getMappings();
			//Generate a safe copy of the list.
			IMetadataAssociation [] safeArrayMapping = mappings.toArray(new IMetadataAssociation[mappings.size()]);
			//Remove the mappings to clean up the data model.
			for (IMetadataAssociation metadataAssociation : safeArrayMapping) {
				dataMapperFlowImpl.removeMapping(metadataAssociation);
			}
			
			//Add the mappings again.
			for (IMetadataAssociation metadataAssociation : safeArrayMapping) {
				dataMapperFlowImpl.addMapping(metadataAssociation);
			}
			
		}
	}
}

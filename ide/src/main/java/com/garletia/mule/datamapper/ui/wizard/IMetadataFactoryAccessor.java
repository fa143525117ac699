/*
 * Supplies the metadata factory for a mapping format to its caller.
 */
package com.garletia.mule.datamapper.ui.wizard;

import com.garletia.mule.datamapper.ui.graph.IMappingFormatMetadataFactory;

public interface IMetadataFactoryAccessor {

	IMappingFormatMetadataFactory getMetadataFactory();

}

/*
 * Combines mapping format settings, a file data source and the metadata model fields of
 * IMetaDataModelAware into the shared map format contract.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.garletia.mule.datamapper.ui.graph.IFileDataSourcePropertyAware;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;

public interface IMapFormatProperties extends IMappingFormatProperties, IFileDataSourcePropertyAware, IMetaDataModelAware{

  // Nothing to declare

}

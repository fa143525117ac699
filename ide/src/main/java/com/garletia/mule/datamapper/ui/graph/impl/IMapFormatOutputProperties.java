/*
 * Describes the output side of a map format: the shared map format settings plus writing of null
 * values and memory-cache support.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.garletia.mule.datamapper.ui.graph.IMemoryCacheAware;
import com.garletia.mule.datamapper.ui.graph.IWriteNullValuesAware;

public interface IMapFormatOutputProperties extends IMapFormatProperties, IWriteNullValuesAware, IMemoryCacheAware {

}

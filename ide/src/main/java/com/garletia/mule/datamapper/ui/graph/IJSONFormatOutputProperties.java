/*
 * Combines the JSON format properties with write-null-values and in-memory cache settings, and
 * declares nothing further.
 */
package com.garletia.mule.datamapper.ui.graph;

public interface IJSONFormatOutputProperties extends IJSONFormatProperties, IWriteNullValuesAware, IMemoryCacheAware {

}

/*
 * Marker interface with no members, used as an opaque parameter type.
 */
package com.garletia.mule.datamapper.ui.graph;

public interface IMetadataDataSourceDefinition {

}

/*
 * Marker subtype of IMappingFormat that adds no methods.
 */
package com.garletia.mule.datamapper.ui.graph;

public interface IDelegateMappingFormat extends IMappingFormat{

}

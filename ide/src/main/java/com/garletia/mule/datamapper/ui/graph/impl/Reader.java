/*
 * Marks a format configuration as input: getMetadataType returns MetadataType.Input whatever the
 * type parameter.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.MetadataType;

/**
 * Input metadata type
 */
public class Reader<T extends IMappingFormatProperties> implements Type<T> {
    @Override
    public MetadataType getMetadataType() {
        return MetadataType.Input;
    }
}

/*
 * Describes the output side of a bean format: the bean format settings with memory-cache support,
 * plus access to the mapping's bindings and factories.
 */
package com.garletia.mule.datamapper.ui.graph.impl;

import com.garletia.mule.datamapper.ui.editor.properties.IBeanFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMemoryCacheAware;

public interface IBeanFormatOutputProperties extends IBeanFormatProperties, IMemoryCacheAware {

    /**
     * @return the mapping bindings
     */
    MappingBindings getBindings();
    
    /**
     * @return the mapping factories
     */
    MappingFactories getFactories();
}

/*
 * Properties of a bean format: a class definition string with its getter and setter, a Java type,
 * and metadata-model awareness.
 */
package com.garletia.mule.datamapper.ui.editor.properties;

import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.impl.IMetaDataModelAware;

public interface IBeanFormatProperties extends IMappingFormatProperties, IMetaDataModelAware
{

    public static final String TYPE_LABEL = "Bean Class";

    String getClassDefinition();

    void setClassDefinition(String classDefinition);

    public String getJavaType();

}

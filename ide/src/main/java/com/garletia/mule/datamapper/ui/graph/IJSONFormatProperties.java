/*
 * Extends the mapping format properties with encoding and metadata-model handling for JSON. It has
 * setters for an example file and a schema file, one getDataSourceFile getter, and a boolean
 * isJsonSchemaFile query.
 */
package com.garletia.mule.datamapper.ui.graph;

import com.garletia.mule.datamapper.ui.graph.impl.IMetaDataModelAware;

public interface IJSONFormatProperties extends IMappingFormatProperties, IEncodingPropertyAware, IMetaDataModelAware {

  final static String JSON_SCHEMA_URL = "jsonSchemaURL";

  public void setJsonExampleFile(String jsonExample);

  public void setJsonSchemaFile(String jsonSchemaFile);

  public String getDataSourceFile();

  public boolean isJsonSchemaFile();

}

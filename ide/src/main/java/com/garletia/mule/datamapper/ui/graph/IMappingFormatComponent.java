/*
 * Names a format's reader and writer components and the property that carries each one's data
 * source; the two property names are typed as Object, not String.
 */
package com.garletia.mule.datamapper.ui.graph;

public interface IMappingFormatComponent {

  public String getReaderComponentName();

  public String getWriterComponentName();

  Object getWriterDataSourcePropertyName();

  Object getReaderDataSourcePropertyName();

}

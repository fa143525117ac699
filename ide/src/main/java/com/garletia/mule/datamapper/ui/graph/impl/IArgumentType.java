package com.garletia.mule.datamapper.ui.graph.impl;

/**
 * Argument types allowed in the data mapper.
 */
public interface IArgumentType {

  /**
   * @return the type id
   */
  String getTypeId();

  /**
   * @return the label of the type
   */
  String getLabel();

  /**
   * @return the java type
   */
  String getJavaType();

}

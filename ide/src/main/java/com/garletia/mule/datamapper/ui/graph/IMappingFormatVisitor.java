/*
 * Visitor over seven mapping formats. Every visit method receives the same MappingFormat type, so
 * behavior is chosen by which method is called, not by the argument's type.
 */
package com.garletia.mule.datamapper.ui.graph;

public interface IMappingFormatVisitor {

  void visitJSON(MappingFormat jsonMappingFormat);

  void visitXML(MappingFormat xmlMappingFormat);

  void visitCSV(MappingFormat csvMappingFormat);

  void visitFixedWidth(MappingFormat fixedWidthMappingFormat);

  void visitBean(MappingFormat beanMappingFormat);

  void visitMap(MappingFormat mapMappingFormat);

  void visitXls(MappingFormat xlsMappingFormat);

}

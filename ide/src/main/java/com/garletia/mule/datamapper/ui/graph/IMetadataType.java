/*
 * Describes a field type: its label, default value and appender operator, an assignability check
 * against another type, conversion of an expression to a target type through an IScriptBuilder,
 * and applying itself to a FieldMetadata.
 */
package com.garletia.mule.datamapper.ui.graph;

import com.tordarel.gui.model.FieldMetadata;

import org.aldetec.metadata.DataFieldContainerType;
import org.aldetec.metadata.DataFieldType;

public interface IMetadataType {

  public String getLabel();

  public String getDefaultValue();

  public String getAppenderOperator();

  public boolean isAssignable(IMetadataType type);

  public String adapt(IMetadataType targetType, String expr, IScriptBuilder scriptBuilder);

  public void setTypeToField(FieldMetadata field);

  /**
   * Both deprecated accessors expose the underlying container and field types.
   */
  @Deprecated
  public DataFieldContainerType getCardinality();

  @Deprecated
  public DataFieldType getFieldType();

}

/*
 * Reads and edits mapping script code in terms of assignments. It assigns fields, expressions,
 * lookups, rules and arguments to output fields or output arguments, and it renames fields and
 * clears assignments. It also reports which sources feed a target and whether a field, rule or
 * input argument is used.
 */
package com.garletia.mule.datamapper.ui.graph;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.editor.lookup.LookupKeyAssignment;
import com.garletia.mule.datamapper.ui.editor.metadata.LookupTableFieldDecorator;
import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;
import com.garletia.mule.datamapper.ui.utils.LookupUsage;

import java.util.List;

public interface IScriptAnalyzer {

  String getAssignmentCode(FieldMetadata outputField);

  void setScriptCode(String scriptCode);

  void assignExpressionToField(String expression, FieldMetadata target);

  void assignExpressionToArgument(String filePath, OutputArgument target);

  void assignFieldToField(FieldMetadata source, FieldMetadata target);

  /**
   * A lookup assignment carries a list of key assignments and an onError flag in addition to the
   * target field.
   */
  void assignLookupToField(LookupTableFieldDecorator lookupTable, List<LookupKeyAssignment> keyAssignment, boolean onError, FieldMetadata target);

  void assignArgumentToField(InputArgument source, FieldMetadata target);

  void assignRuleToField(IMetadataRule source, FieldMetadata target);

  void renameInputField(String oldFieldName, String newFieldName);

  void renameOutputField(String oldFieldName, String newFieldName);

  boolean isOutputFieldUsed(FieldMetadata field);

  /**
   * isInputFieldUsed and isOutputFieldUsed each come in two forms, one taking a FieldMetadata and
   * one taking a String name.
   */
  boolean isInputFieldUsed(FieldMetadata oldField);

  boolean isInputFieldUsed(String newFieldName);

  boolean isRuleUsed(IMetadataRule rule);

  boolean isOutputFieldUsed(String newFieldName);

  /**
   * The query methods return strings naming the assigned sources, except the lookup query, which
   * returns LookupUsage entries.
   */
  List<String> getAssignedArgumentsTo(FieldMetadata field);

  List<LookupUsage> getAssignedLookupsTo(FieldMetadata field);

  List<String> getAssignedFieldsTo(FieldMetadata field);

  List<String> getAssignedFieldsTo(OutputArgument argument);

  void clearAssignmentCode(FieldMetadata field);

  void clearAssignmentCode(OutputArgument argument);

  String getAssignmentCode(OutputArgument argument);

  void assignFieldToArgument(FieldMetadata field, OutputArgument argument);

  void assignRuleToArgument(IMetadataRule rule, OutputArgument argument);

  boolean isInputArgumentUsed(String outArgument);

}

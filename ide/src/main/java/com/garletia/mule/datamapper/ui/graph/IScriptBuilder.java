/*
 * Declares the operations that produce script text for a mapping: references to input and output
 * fields and arguments, assignments placed into or cleared from an association's script, renames
 * of assigned names, lookup calls, a default mapping between two metadata graphs, and type
 * conversion expressions. Every method returns its result as a String of script code. The
 * conversion methods take the source expression and a default value as script text, plus a format
 * text for conversions to or from strings of dates and calendars. Metadata types receive a builder
 * in their adapt method, so a type can call these conversions when it fits one expression to
 * another type.
 */
package com.garletia.mule.datamapper.ui.graph;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.lookup.LookupKeyAssignment;
import com.garletia.mule.datamapper.ui.editor.metadata.LookupTableFieldDecorator;

import java.util.List;

/**
 * This interface is used for manipulating special modifications over the {@link IScript}
 */
public interface IScriptBuilder {

	/**
	 * Generates the expression that references the given output argument
	 */
	public String generateOutputArgumentExpression(String argumentName);
	
	/**
	 * The MEL builder returns "output." followed by the name, so "total" gives output.total.
	 */
	public String generateOutputFieldExpression(String fieldName);
	
	/**
	 * The MEL builder returns "input." followed by the name, so "price" gives input.price.
	 */
	public String generateInputFieldExpression(String fieldName);
	
	/**
	 * The MEL builder returns "inputArguments." followed by the argument name.
	 */
	public String generateInputArgumentAssignmentExpression(String inputArgumentName);
	
	/**
	 * Counterpart of generateAssignExpressionToField, with an output argument instead of a field
	 * as the target.
	 */
	public String generateAssignExpressionToArgument(IMetadataAssociation metadataAssociation, OutputArgument outputArgument, String expressionToAssign, boolean addToScript);

	/**
	 * Overloaded further down with a FieldMetadata target instead of an output argument.
	 */
	public String generateClearAssignmentCode(IMetadataAssociation metadataAssociation, OutputArgument outputArgument);
	
	/**
	 * Renames an assigned output field.
	 * 
	 * @param metadataAssociation
	 *            the association whose script holds the assignment
	 * @param oldFieldName
	 *            the name to be changed
	 * @param newFieldName
	 *            the new name for the field
	 * @return the resulting script
	 */
	public String renameOutputFieldAssigned(IMetadataAssociation metadataAssociation, String oldFieldName, String newFieldName);
	
	/**
	 * Input-side counterpart of renameOutputFieldAssigned, taking the same three parameters.
	 */
	public String renameInputFieldAssigned(IMetadataAssociation metadataAssociation, String oldFieldName, String newFieldName);
	
	public String generateClearAssignmentCode(IMetadataAssociation metadataAssociation, FieldMetadata fieldMetadata);
	
	/**
	 * The association supplies the script that receives the assignment of expressionToAssign to
	 * the field.
	 */
	public String generateAssignExpressionToField(IMetadataAssociation metadataAssociation, FieldMetadata field, String expressionToAssign, boolean addToScript);
	
	public String generateFieldAssginmentExpression(FieldMetadata fieldMetadata);
	
	/**
	 * In the MEL builder a lookup call has the form lookup(name).get([keys]), the shape that
	 * MELScriptParser's lookup pattern recognises.
	 */
	public String generateLookupExpression(LookupTableFieldDecorator lookupTable, List<LookupKeyAssignment> keyAssignments, boolean withDefaultValue);

	/**
	 * Overload that takes the field's metadata rather than a bare name.
	 */
	public String generateOutputFieldExpression(FieldMetadata fieldMetadata);

	/**
	 * Builds assignments between the fields of the input and output graph metadata.
	 */
	public String generateDefaultMapping(GraphMetadata inputMeta, GraphMetadata outputMeta);
	
	/**
	 * Each conversion wraps the input expression text; in the MEL builder, for example, the byte
	 * conversion puts the null-check wrapper's text in front of input.getBytes("utf-8").
	 */
	public String generateString2Decimal(String input, String defaultValue);
	
	public String generateString2Byte(String input, String defaultValue);
	
	public String generateString2Integer(String input, String defaultValue);
	
	public String generateString2Long(String input, String defaultValue);

	public String generateString2Boolean(String input, String defaultValue);
	
	public String generateString2Double(String input, String defaultValue);
	
	/**
	 * The format is passed as script text that describes the date pattern used to parse the input.
	 */
	public String generateString2Date(String input, String defaultValue, String format);
	
	public String generateString2Calendar(String input, String defaultValue, String format);
	
	public String generateDate2Long(String input, String defaultValue);
	
	public String generateDate2Number(String input, String defaultValue);
	
	public String generateDate2Calendar(String input, String defaultValue);
	
	public String generateDate2String(String input, String defaultValue, String format);
	
	public String generateBoolean2Number(String input, String defaultValue);
	
	public String generateCalendar2Long(String input, String defaultValue);
	
	public String generateCalendar2Number(String input, String defaultValue);
	
	public String generateCalendar2String(String input, String defaultValue, String format);
	
	public String generateDouble2Long(String input, String defaultValue);	
	
	public String generateDouble2Integer(String input, String defaultValue);

	public String generateLong2Integer(String input, String defaultValue);	
	
	public String generateLong2Date(String input, String defaultValue);

	public String generateLong2Calendar(String input, String defaultValue);

	public String generateNumber2Boolean(String input, String defaultValue);
	
	public String generateNumber2String(String input, String defaultValue);

	public String generateDecimal2Long(String input, String defaultValue);
	
	public String generateDecimal2Integer(String input, String defaultValue);

	public String generateDecimal2Double(String input, String defaultValue);
	
	public String generateBits2String(String input, String defaultValue);
	
	public String generateBoolean2String(String input, String defaultValue);

	public String generateCalendar2Date(String input, String defaultValue);
	
}

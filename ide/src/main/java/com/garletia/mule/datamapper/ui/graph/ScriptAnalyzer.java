/*
 * Keeps the mapping script of an IMetadataAssociation and tracks which input fields, lookups and
 * input arguments feed each output field and output argument. Writes go through IScriptBuilder,
 * which returns the whole new script text, and that text is stored with doSetScriptCode. Reads go
 * through two parsers, one for fields and one for output arguments, and their results are cached
 * per target name as ElementAssignment entries. The assign methods rewrite the script and then
 * patch or re-parse the cached entry, while setScriptCode replaces the script and empties both
 * caches. The usage queries scan only field-cache entries that have already been loaded.
 */
package com.garletia.mule.datamapper.ui.graph;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.editor.lookup.LookupKeyAssignment;
import com.garletia.mule.datamapper.ui.editor.metadata.LookupTableFieldDecorator;
import com.garletia.mule.datamapper.ui.graph.format.MetadataFieldTypeFactory;
import com.garletia.mule.datamapper.ui.graph.impl.IArgumentType;
import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;
import com.garletia.mule.datamapper.ui.graph.impl.SimpleArgumentType;
import com.garletia.mule.datamapper.ui.utils.LookupUsage;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class ScriptAnalyzer implements IScriptAnalyzer {

	/**
	 * Owns the script; every builder and parser call receives it so it can work on the current
	 * code.
	 */
	private IMetadataAssociation mapping;
	
	private IScriptBuilder scriptBuilder;

	/**
	 * Keyed by the output field name as returned by getName().toString(); entries are created on
	 * demand by getAssignment(String).
	 */
	private Map<String, ElementAssignment> fieldAssignmentCache;

	/**
	 * Keyed by output argument name. setScriptCode clears it; the rename methods never do.
	 */
	private Map<String, ElementAssignment> outputArgumentAssignmentCache;

	private IScriptParser fieldScriptParser;

	private IScriptParser outputArgumentScriptParser;

	public ScriptAnalyzer(IMetadataAssociation mapping, IScriptBuilder scriptBuilder, IScriptParser fieldScriptParser, IScriptParser outputArgumentScriptParser){
		this.mapping = mapping;
		this.scriptBuilder = scriptBuilder;
		this.fieldScriptParser = fieldScriptParser;
		this.outputArgumentScriptParser = outputArgumentScriptParser;
		this.fieldAssignmentCache = new HashMap<String, ElementAssignment>();
		this.outputArgumentAssignmentCache = new HashMap<String, ElementAssignment>();
	}
	public String getAssignmentCode(FieldMetadata targetField) {
		return getAssignment(targetField).getAssignmentCode();
	}
	
	public String getAssignmentCode(OutputArgument outputArgument) {
		return getAssignment(outputArgument).getAssignmentCode();
	}


	/**
	 * On a cache miss all four values are parsed from the current script; on a hit the script is
	 * not read again, so the entry reflects the script at first load plus any later patches.
	 */
	private ElementAssignment getAssignment(OutputArgument outputArgument) {
		String argumentName = outputArgument.getName();
		ElementAssignment fieldAssignments = outputArgumentAssignmentCache.get(argumentName);
		if (fieldAssignments == null) {
			fieldAssignments = new ElementAssignment(outputArgumentScriptParser.getAssignedArgumentsTo(mapping,
					argumentName), outputArgumentScriptParser.getAssignedLookupsTo(mapping, argumentName),
					outputArgumentScriptParser.getAssignedFieldsTo(mapping, argumentName),
					outputArgumentScriptParser.getAssignmentCode(mapping, argumentName));
			outputArgumentAssignmentCache.put(argumentName, fieldAssignments);
		}
		return fieldAssignments;
	}

	/**
	 * Clears the field and output argument caches, so entries are parsed again from the new script.
	 */
	@Override
	public void setScriptCode(String script) {
		doSetScriptCode(script);
		fieldAssignmentCache.clear();
		outputArgumentAssignmentCache.clear();
	}

	/**
	 * A blank or whitespace-only expression clears the assignment instead of writing one.
	 * Otherwise the cached code becomes the caller's expression exactly as given, and the three
	 * source lists are re-parsed from the rewritten script.
	 */
	public void assignExpressionToField(String assignmentExpression, FieldMetadata targetField) {
		if(StringUtils.isTrimedEmpty(assignmentExpression)){
			clearAssignmentCode(targetField);
		} else {
			String newCode = scriptBuilder.generateAssignExpressionToField(mapping, targetField, assignmentExpression, false);
			doSetScriptCode(newCode);
			// If no entry exists yet, this call parses it from the script that was just written,
			// and the setters below then overwrite it.
			ElementAssignment assignment = getAssignment(targetField);
			assignment.setAssignmentCode(assignmentExpression);
			String targetFieldName = targetField.getName().toString();
			assignment.setAssignedFields(fieldScriptParser.getAssignedFieldsTo(mapping, targetFieldName));
			assignment.setAssignedLookups(fieldScriptParser.getAssignedLookupsTo(mapping, targetFieldName));
			assignment.setAssignedArguments(fieldScriptParser.getAssignedArgumentsTo(mapping, targetFieldName));
		}
	}
	
	/**
	 * Works like assignExpressionToField, except that it goes through the argument builder method
	 * and outputArgumentScriptParser.
	 */
	public void assignExpressionToArgument(String assignmentExpression, OutputArgument outputArgument) {
		if(StringUtils.isTrimedEmpty(assignmentExpression)){
			clearAssignmentCode(outputArgument);
		} else {
			String newCode = scriptBuilder.generateAssignExpressionToArgument(mapping, outputArgument, assignmentExpression, false);
			doSetScriptCode(newCode);
			ElementAssignment assignment = getAssignment(outputArgument);
			assignment.setAssignmentCode(assignmentExpression);
			String targetFieldName = outputArgument.getName();
			assignment.setAssignedFields(outputArgumentScriptParser.getAssignedFieldsTo(mapping, targetFieldName));
			assignment.setAssignedLookups(outputArgumentScriptParser.getAssignedLookupsTo(mapping, targetFieldName));
			assignment.setAssignedArguments(outputArgumentScriptParser.getAssignedArgumentsTo(mapping, targetFieldName));
		}
	}
	
	/**
	 * The entry is fetched after the rewrite and emptied in place, so its code becomes "" and its
	 * lists are cleared.
	 */
	@Override
	public void clearAssignmentCode(OutputArgument outputArgument) {
		String newCode = scriptBuilder.generateClearAssignmentCode(mapping, outputArgument);
		doSetScriptCode(newCode);
		getAssignment(outputArgument).clear();
	}

	/**
	 * Only replaces the script text and leaves both caches untouched, so each caller must bring
	 * its cache entries back in line itself.
	 */
	public void doSetScriptCode(String newCode) {
		mapping.getScript().setCode(newCode);
	}

	/**
	 * The source expression is adapted from the source field's type to the target field's type
	 * before it is written. The cache then gets the source name appended, and its code is re-read
	 * from the parser, so it holds the script form rather than the raw expression.
	 */
	public void assignFieldToField(FieldMetadata assignmentField, FieldMetadata targetFieldName) {
		String fieldAssignment = scriptBuilder.generateFieldAssginmentExpression(assignmentField);
		IMetadataType inputType = MetadataFieldTypeFactory.createMetadataFieldType(assignmentField);
		IMetadataType outputType = MetadataFieldTypeFactory.createMetadataFieldType(targetFieldName);
		String assignment = outputType.adapt(inputType, fieldAssignment, scriptBuilder);
		String newCode = scriptBuilder.generateAssignExpressionToField(mapping, targetFieldName, assignment, true);
		doSetScriptCode(newCode);
		ElementAssignment assignmentElement = getAssignment(targetFieldName);
		assignmentElement.assignField(assignmentField.getName().toString());
		assignmentElement.setAssignmentCode(fieldScriptParser.getAssignmentCode(mapping, targetFieldName.getName().toString()));
	}

	/**
	 * Records a LookupUsage built from the lookup's name and the looked-up field's name, then
	 * re-reads the code from the parser.
	 */
	public void assignLookupToField(LookupTableFieldDecorator lookupTable, List<LookupKeyAssignment> keyAssignments, boolean fail, FieldMetadata targetFieldName) {
		String lookupAssignment = scriptBuilder.generateLookupExpression(lookupTable, keyAssignments, fail);
		String newCode = scriptBuilder.generateAssignExpressionToField(mapping, targetFieldName, lookupAssignment, true);
		doSetScriptCode(newCode);
		getAssignment(targetFieldName).assignLookups(new LookupUsage(lookupTable.getLookup().getName(), lookupTable.getField().getName().toString()));
		getAssignment(targetFieldName).setAssignmentCode(fieldScriptParser.getAssignmentCode(mapping, targetFieldName.getName().toString()));
	}

	public void assignArgumentToField(InputArgument inputArgument, FieldMetadata targetFieldName) {
		String inputArgumentExpression = scriptBuilder.generateInputArgumentAssignmentExpression(inputArgument.getName());
		IArgumentType type = inputArgument.getType();
		// Only simple argument types are converted; other argument types are assigned without
		// adapting. The SimpleArgumentType constant names must match SimpleMetadataFieldType
		// constants, because Enum.valueOf throws IllegalArgumentException otherwise.
		if(type instanceof SimpleArgumentType){
			IMetadataType outputType = MetadataFieldTypeFactory.createMetadataFieldType(targetFieldName);
			SimpleMetadataFieldType inputType = SimpleMetadataFieldType.valueOf(((SimpleArgumentType)type).name());
			inputArgumentExpression = outputType.adapt(inputType, inputArgumentExpression, scriptBuilder);
		}
		String newCode = scriptBuilder.generateAssignExpressionToField(mapping, targetFieldName, inputArgumentExpression, true);
		doSetScriptCode(newCode);
		getAssignment(targetFieldName).assignArgument(inputArgument.getName());
		getAssignment(targetFieldName).setAssignmentCode(fieldScriptParser.getAssignmentCode(mapping, targetFieldName.getName().toString()));
	}

	/**
	 * A rule is assigned through its field view, so it is stored and later detected like any input
	 * field.
	 */
	public void assignRuleToField(IMetadataRule rule, FieldMetadata targetFieldName) {
		assignFieldToField(rule.asField(), targetFieldName);


	}

	/**
	 * Any output field may refer to the renamed input, so the whole field cache is dropped and
	 * rebuilt lazily.
	 */
	public void renameInputField(String newName, String oldName) {
		String newCode = scriptBuilder.renameInputFieldAssigned(mapping, oldName, newName);
		doSetScriptCode(newCode);
		fieldAssignmentCache.clear(); // force reparse
	}

	@Override
	public void renameOutputField(String newName, String oldName) {
		String newCode = scriptBuilder.renameOutputFieldAssigned(mapping, oldName, newName);
		doSetScriptCode(newCode);
		// Only the entry under the old name is dropped; the entry for the new name is parsed from
		// the updated script on its next lookup.
		fieldAssignmentCache.remove(oldName);
	}


	@Override
	public boolean isOutputFieldUsed(FieldMetadata field) {
		return isOutputFieldUsed(field.getName().toString());
	}

	@Override
	public boolean isInputFieldUsed(FieldMetadata field) {
		return isInputFieldUsed(field.getName().toString());
	}

	/**
	 * Only scans field entries already cached, and never the output-argument cache. For example,
	 * right after setScriptCode it returns false until getAssignment calls have loaded entries
	 * again.
	 */
	@Override
	public boolean isInputFieldUsed(String fieldName) {
		Collection<ElementAssignment> values = fieldAssignmentCache.values();
		for (ElementAssignment fieldAssignment : values) {
			if(fieldAssignment.getAssignedFields().contains(fieldName)){
				return true;
			}
		}
		return false;
	}

	
	/**
	 * Has the same limit as isInputFieldUsed: only output fields whose entries are already cached
	 * are checked.
	 */
	public boolean isInputArgumentUsed(String argumentName) {
		Collection<ElementAssignment> values = fieldAssignmentCache.values();
		for (ElementAssignment fieldAssignment : values) {
			if(fieldAssignment.getAssignedArguments().contains(argumentName)){
				return true;
			}
		}
		return false;
	}

	@Override
	public void assignFieldToArgument(FieldMetadata sourceField, OutputArgument outputArgument) {
		String fieldAssignment = scriptBuilder.generateFieldAssginmentExpression(sourceField);
		IMetadataType inputType = MetadataFieldTypeFactory.createMetadataFieldType(sourceField);
		IArgumentType type = outputArgument.getType();
		if(type instanceof SimpleArgumentType){
			SimpleMetadataFieldType outputType = SimpleMetadataFieldType.valueOf(((SimpleArgumentType)type).name());
			fieldAssignment = outputType.adapt(inputType, fieldAssignment, scriptBuilder);
		}
		String newCode = scriptBuilder.generateAssignExpressionToArgument(mapping, outputArgument, fieldAssignment, true);
		doSetScriptCode(newCode);
		ElementAssignment assignmentElement = getAssignment(outputArgument);
		assignmentElement.assignField(sourceField.getName().toString());
		assignmentElement.setAssignmentCode(outputArgumentScriptParser.getAssignmentCode(mapping, outputArgument.getName().toString()));
	}

	@Override
	public void assignRuleToArgument(IMetadataRule rule, OutputArgument outputArgument) {
		assignFieldToArgument(rule.asField(), outputArgument);
	}

	@Override
	public boolean isRuleUsed(IMetadataRule rule) {
		// Looks up the rule through its field view, which goes into
		// isInputFieldUsed(FieldMetadata) and so uses the rule field's name.
		return isInputFieldUsed(rule.asField());
	}

	/**
	 * An output field counts as used when its assignment code is non-empty; the call also loads
	 * the field's entry into the cache.
	 */
	public boolean isOutputFieldUsed(String fieldName) {
		ElementAssignment fieldAssignment = getAssignment(fieldName);
		return !fieldAssignment.isEmpty();
	}

	/**
	 * Returns the cached entry's own list, not a copy, so later assigns or clears on this field
	 * change what the caller holds.
	 */
	@Override
	public List<String> getAssignedArgumentsTo(FieldMetadata targetField) {
		return getAssignment(targetField).getAssignedArguments();
	}
	
	@Override
	public List<LookupUsage> getAssignedLookupsTo(FieldMetadata targetField) {
		return getAssignment(targetField).getAssignedLookups();
	}
	
	@Override
	public List<String> getAssignedFieldsTo(FieldMetadata targetField) {
		return getAssignment(targetField).getAssignedFields();
	}
	@Override
	public List<String> getAssignedFieldsTo(OutputArgument argument) {
		return getAssignment(argument).getAssignedFields();
	}
	
	@Override
	public void clearAssignmentCode(FieldMetadata targetField) {
		String newCode = scriptBuilder.generateClearAssignmentCode(mapping, targetField);
		doSetScriptCode(newCode);
		// Emptying the lists in place also empties any list handed out earlier by the getAssigned
		// methods for this field.
		getAssignment(targetField).clear();
		
	}

	public ElementAssignment getAssignment(FieldMetadata fieldToBeAssign) {
		String targetFieldName = fieldToBeAssign.getName().toString();
		return getAssignment(targetFieldName);
	}

	/**
	 * Public, so outside callers share the same cache; a miss calls the field parser four times
	 * against the current script.
	 */
	public ElementAssignment getAssignment(String targetFieldName) {
		ElementAssignment fieldAssignments = fieldAssignmentCache.get(targetFieldName);
		if (fieldAssignments == null) {
			fieldAssignments = new ElementAssignment(fieldScriptParser.getAssignedArgumentsTo(mapping, targetFieldName),
					fieldScriptParser.getAssignedLookupsTo(mapping, targetFieldName),
					fieldScriptParser.getAssignedFieldsTo(mapping, targetFieldName), fieldScriptParser.getAssignmentCode(mapping, targetFieldName));
			fieldAssignmentCache.put(targetFieldName, fieldAssignments);
		}
		return fieldAssignments;
	}

	/**
	 * Per-target record of the source fields, lookups and arguments and the assignment code. The
	 * lists come straight from the parsers and are modified in place by the assign and clear
	 * methods, so they must be mutable.
	 */
	private static class ElementAssignment {
		private List<String> assignedArguments;
		private List<LookupUsage> assignedLookups;
		private List<String> assignedFields;
		private String assignmentCode;

		public ElementAssignment(List<String> assignedArguments, List<LookupUsage> assignedLookups,
				List<String> assignedFields,
				String assignmentCode) {
			this.setAssignmentCode(assignmentCode);
			this.setAssignedArguments(assignedArguments);
			this.setAssignedLookups(assignedLookups);
			this.setAssignedFields(assignedFields);
		}

		public void assignField(String fieldName) {
			getAssignedFields().add(fieldName);
		}

		public void assignLookups(LookupUsage lookup) {
			getAssignedLookups().add(lookup);
		}

		public void assignArgument(String argument) {
			getAssignedArguments().add(argument);
		}

		public void setAssignedArguments(List<String> assignedArguments) {
			this.assignedArguments = assignedArguments;
		}

		public List<String> getAssignedArguments() {
			return assignedArguments;
		}

		public void setAssignedLookups(List<LookupUsage> assignedLookups) {
			this.assignedLookups = assignedLookups;
		}

		public List<LookupUsage> getAssignedLookups() {
			return assignedLookups;
		}

		public void setAssignedFields(List<String> assignedFields) {
			this.assignedFields = assignedFields;
		}

		public List<String> getAssignedFields() {
			return assignedFields;
		}

		public void clear() {
			this.setAssignmentCode(""); //$NON-NLS-1$
			assignedArguments.clear();
			assignedFields.clear();
			assignedLookups.clear();
		}

		/**
		 * Only the code is checked; an entry whose code is empty but whose lists are filled still
		 * counts as empty.
		 */
		public boolean isEmpty() {
			return StringUtils.isEmpty(getAssignmentCode());
		}

		public String getAssignmentCode() {
			return assignmentCode;
		}

		public void setAssignmentCode(String assignmentCode) {
			this.assignmentCode = assignmentCode;
		}


	}

}

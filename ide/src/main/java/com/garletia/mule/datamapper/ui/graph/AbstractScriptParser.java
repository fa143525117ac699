/*
 * Reads mapping scripts with regular expressions. It finds the first assignment to a named target
 * using the pattern the subclass builds for that name, and takes the text after it. That text is
 * then scanned with the subclass's patterns to list the input fields, arguments and lookups it
 * uses. getAssignmentCode feeds all three list queries, and each returns an empty list when the
 * target has no assignment.
 */
package com.garletia.mule.datamapper.ui.graph;

import com.garletia.mule.datamapper.ui.utils.LookupUsage;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class AbstractScriptParser implements IScriptParser {

	protected abstract Pattern getInputFieldPattern();

	protected abstract Pattern getLookupPattern();

	protected abstract Pattern getInputArgumentPattern();


	protected abstract String generateOutputFieldAssignment(String targetFieldName) ;



	/**
	 * Every match's first group is added in order of appearance, and duplicates are kept.
	 */
	@Override
	public List<String> getAssignedArgumentsTo(IMetadataAssociation mapping, String targetFieldName) {
		List<String> result = new ArrayList<String>();
		String assignment = getAssignmentCode(mapping, targetFieldName);
		if (!assignment.isEmpty()) {

			Pattern usedFieldsPattern = getInputArgumentPattern();
			Matcher usedFieldsMatcher = usedFieldsPattern.matcher(assignment);
			while (usedFieldsMatcher.find()) {
				result.add(usedFieldsMatcher.group(1));
			}
			return result;
		}
		return result;

	}



	/**
	 * Groups 1 and 2 of each lookup match are passed, in that order, to a new LookupUsage.
	 */
	@Override
	public List<LookupUsage> getAssignedLookupsTo(IMetadataAssociation mapping, String targetFieldName) {


		List<LookupUsage> result = new ArrayList<LookupUsage>();
		String assignment = getAssignmentCode(mapping, targetFieldName);
		if (!assignment.isEmpty()) {

			Pattern usedFieldsPattern = getLookupPattern();
			Matcher usedFieldsMatcher = usedFieldsPattern.matcher(assignment);
			while (usedFieldsMatcher.find()) {
				result.add(new LookupUsage(usedFieldsMatcher.group(1),usedFieldsMatcher.group(2)));
			}
			return result;
		}
		return result;
	}

	@Override
	public List<String> getAssignedFieldsTo(IMetadataAssociation mapping, String targetFieldName) {

		List<String> result = new ArrayList<String>();
		String assignment = getAssignmentCode(mapping, targetFieldName);
		if (!assignment.isEmpty()) {

			Pattern usedFieldsPattern = getInputFieldPattern();
			Matcher usedFieldsMatcher = usedFieldsPattern.matcher(assignment);
			while (usedFieldsMatcher.find()) {
				result.add(usedFieldsMatcher.group(1));
			}
			return result;
		}
		return result;
	}

	@Override
	public String getAssignmentCode(IMetadataAssociation mapping, String targetFieldName) {
		String mappingCode = mapping.getScript().getCode();
		Matcher matcher = this.createAssignmentMatcher(mappingCode, targetFieldName);
		boolean find = matcher.find();
		String assignment = "";
		if(find){
			int assignmentStart = matcher.end();
			int assignmentEnd = mappingCode.indexOf(";", assignmentStart);
			assignmentEnd = (assignmentEnd < 0 ? mappingCode.length()-2 : assignmentEnd);
			assignment = mappingCode.substring(assignmentStart, assignmentEnd+1);

		}
		return assignment.trim();
	}


	@Override
	public Matcher createAssignmentMatcher(IMetadataAssociation mapping,
			String targetField) {
		return createAssignmentMatcher(mapping.getScript().getCode(), targetField);
	}


	@Override
	public Matcher createAssignmentMatcher(String mappingCode,
			String targetFieldName) {
		Pattern pattern = getOutputFieldPattern(targetFieldName);
		Matcher matcher = pattern.matcher(mappingCode);
		return matcher;
	}

	protected abstract Pattern getOutputFieldPattern(String targetFieldName);
	
	




}

package com.garletia.mule.datamapper.ui.graph;

import com.garletia.mule.datamapper.ui.utils.LookupUsage;

import java.util.List;
import java.util.regex.Matcher;

public interface IScriptParser {

	/**
	 * Returns the names of the input arguments used in the assignment to fieldName.
	 */
	public List<String> getAssignedArgumentsTo(IMetadataAssociation metadataAssociation, String fieldName);
	
	public List<LookupUsage> getAssignedLookupsTo(IMetadataAssociation metadataAssociation, String fieldName);
	
	public List<String> getAssignedFieldsTo(IMetadataAssociation metadataAssociation, String fieldName);
	
	/**
	 * If there is a formula assigned to a transformation field, it extracts it.
	 * 
	 * @param targetName
	 *            the field name to look for the assignment .
	 * @return the field assignment if there is any.
	 */
	public String getAssignmentCode(IMetadataAssociation metadataAssociention, String targetName);

	/**
	 * Builds a matcher over the association's script that finds the assignment to targetName.
	 */
	public Matcher createAssignmentMatcher(IMetadataAssociation metadataAssociation, String targetName);

	public Matcher createAssignmentMatcher(String assignmentCode, String targetName);
	
}

/*
 * One navigation step in a script: lists the fields and functions available there and returns the
 * resolver for a named field or call, or null for unknown names.
 */
package com.garletia.mule.datamapper.ui.editor.association.script.analyzer;

import com.garletia.mule.datamapper.ui.editor.association.script.FieldDefinition;
import com.garletia.mule.datamapper.ui.editor.association.script.FunctionDefinition;
import com.garletia.mule.datamapper.ui.editor.association.script.parser.MethodCallExpression;

import java.util.List;

public interface FieldResolver {

	public FieldResolver getFieldResolver(String fieldName);
	
	public List<FieldDefinition> getFields();

	public List<FunctionDefinition> getFunctions();

	public FieldResolver getFunctionResolver(String name,
			MethodCallExpression methodCall);

}

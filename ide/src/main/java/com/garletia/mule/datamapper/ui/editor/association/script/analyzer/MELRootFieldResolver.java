/*
 * Resolves the top-level names of a data-mapper expression. The fields input, output and
 * inputArguments pass control to resolvers over the mapping's input or output metadata or over the
 * flow's arguments, and function names resolve through their return type. For lookup, the first
 * call argument selects one of the flow's lookup tables by id, so later names resolve against that
 * table.
 */
package com.garletia.mule.datamapper.ui.editor.association.script.analyzer;

import com.tordarel.gui.model.LookupTable;
import com.garletia.mule.datamapper.ui.editor.association.script.FieldDefinition;
import com.garletia.mule.datamapper.ui.editor.association.script.FunctionDefinition;
import com.garletia.mule.datamapper.ui.editor.association.script.parser.BasicExpression;
import com.garletia.mule.datamapper.ui.editor.association.script.parser.IExpression;
import com.garletia.mule.datamapper.ui.editor.association.script.parser.MethodCallExpression;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.ILookupTable;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;

import java.util.ArrayList;
import java.util.List;

public class MELRootFieldResolver implements FieldResolver {
	private IMetadataAssociation mapping;
	private IDataMapperFlow flow;

	public MELRootFieldResolver(IMetadataAssociation mapping,
			IDataMapperFlow flow) {
		this.mapping = mapping;
		this.flow = flow;
	}

	public FieldResolver getFieldResolver(String fieldName) {
		// fieldName must not be null, and any name other than these three yields null.
		if (fieldName.equals("input")) {
			return new MetadataFieldResolver(mapping.getInput());
		} else if (fieldName.equals("output")) {
			return new MetadataFieldResolver(mapping.getOutput());
		} else if (fieldName.equals("inputArguments")) {
			return new InputArgumentsResolver(flow);
		}
		return null;
	}

	public List<FieldDefinition> getFields() {
		List<FieldDefinition> result = new ArrayList<FieldDefinition>();
		result.add(new FieldDefinition("input", "input",
				"Data Mapper input structure reference"));
		result.add(new FieldDefinition("output", "output",
				"Data Mapper output structure reference"));
		result.add(new FieldDefinition("inputArguments", "inputArguments",
				"Data Mapper Input Arguments reference"));
		result.add(new FieldDefinition("outputArguments", "outputArguments",
				"Data Mapper Output Arguments reference"));
		return result;
	}

	public List<FunctionDefinition> getFunctions() {
		List<FunctionDefinition> result = new ArrayList<FunctionDefinition>();
		// Declared functions are added before the built-in lookup, so the fallback search below
		// finds a declared function of the same name first.
		result.addAll(MELFunctionManager.getDefault().getDeclaredFunctions());
		result.add(new FunctionDefinition("lookup", new Class<?>[] { LookupTable.class }, Object.class, "Call declared lookup table"));
		return result;
	}

	public FieldResolver getFunctionResolver(String name,
			MethodCallExpression methodCall) {
		if (name.equals("lookup")) {
			List<ILookupTable> lookupTables = flow.getLookupTables();
			// With no arguments, or a first argument that is not a plain name such as a string
			// literal, control falls through to the generic search, which resolves lookup as
			// Object.
			if(!methodCall.getInnerElements().isEmpty()) {
				IExpression expression = methodCall.getInnerElements().get(0);
				if(expression instanceof BasicExpression) {
					BasicExpression namedExpression = (BasicExpression) expression;
					String lookupName = namedExpression.getName();
					for(ILookupTable iLookupTable : lookupTables) {
						if(iLookupTable.getId().equals(lookupName)){
							return (FieldResolver) new LookupFieldResolver(iLookupTable);
						}
					}
					// A table name that the flow does not declare gives null instead of the
					// generic Object resolution.
					return null;
				}				
			}
		}
		
		// The list is rebuilt on each call, and the first definition whose name matches wins; only
		// its return type is kept, e.g. lookup resolves to a ClassFieldResolver over Object.
		List<FunctionDefinition> functions = getFunctions();
		for(FunctionDefinition functionDefinition : functions) {
			if (functionDefinition.getName().equals(name)) {
				return new ClassFieldResolver(functionDefinition.getReturnType());
			}
		}
		return null;
	}

}

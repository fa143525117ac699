/*
 * Starting resolver for CTL scripts. It offers the top-level references, every non-deprecated CTL
 * function and lookup, and maps each to the resolver for the next step. $in and $out lead to a
 * CTLPortResolver over the mapping's input or output metadata, and $dictionary to an
 * InputArgumentsResolver over the flow. lookup with a known table name leads to that table's
 * LookupFieldResolver, and other calls lead to a ClassFieldResolver over the function's Java
 * return type.
 */
package com.garletia.mule.datamapper.ui.editor.association.script.analyzer;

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

import org.aldetec.data.lookup.LookupTable;

public class CTLRootFieldResolver implements FieldResolver {

	private IMetadataAssociation mapping;
	private IDataMapperFlow flow;

	public CTLRootFieldResolver(IMetadataAssociation mapping, IDataMapperFlow flow){
		this.mapping = mapping;
		this.flow = flow;
	}
	
	public FieldResolver getFieldResolver(String fieldName) {
		// Names are compared exactly and case-sensitively; unknown names give null.
		if(fieldName.equals("$in")){
			return new CTLPortResolver(mapping.getInput());
		}
		if(fieldName.equals("$out")){
			return new CTLPortResolver(mapping.getOutput());
		}
		if(fieldName.equals("$dictionary")){
			return new InputArgumentsResolver(flow);
		}
		return null;
	}

	public List<FieldDefinition> getFields() {
		List<FieldDefinition> result = new ArrayList<FieldDefinition>();
		// Each entry is name, label and description; the name is the text a completion inserts.
		result.add(new FieldDefinition("$in", "$in", "Data Mapper input structure reference"));
		result.add(new FieldDefinition("$out", "$out", "Data Mapper output structure reference"));
		result.add(new FieldDefinition("dictionary", "dictionay", "Data Mapper Arguments (input/output) reference"));
		return result;
	}

	public List<FunctionDefinition> getFunctions() {
		List<FunctionDefinition> result = new ArrayList<FunctionDefinition>();
		result.addAll(CTLFunctionManager.getDefault().getDeclaredFunctions());
		// lookup is added after the repository functions, so it comes last in the proposals and in
		// the name search below; it is declared with one LookupTable argument.
		result.add(new FunctionDefinition("lookup", new Class[] {LookupTable.class}, Object.class, "Call declared lookup table"));
		return result;
	}

	public FieldResolver getFunctionResolver(String name,
			MethodCallExpression methodCall) {
		// The first argument must be a plain basic expression naming the table: lookup(rates)
		// finds the flow table named "rates" and returns its LookupFieldResolver.
		if(name.equals("lookup")){
			List<ILookupTable> lookupTables = flow.getLookupTables();
			// With no arguments, or a first argument that is not a basic expression, lookup falls
			// through to the name search below, where the first definition named lookup supplies
			// the return type.
			if(!methodCall.getInnerElements().isEmpty()){
				IExpression expression = methodCall.getInnerElements().get(0);
				if(expression instanceof BasicExpression){
					BasicExpression be = (BasicExpression) expression;
					String lookupName = be.getName();
					
					for (ILookupTable iLookupTable : lookupTables) {
						if(iLookupTable.getName().equals(lookupName)){
							return new LookupFieldResolver(iLookupTable);
						}
					}
					// A basic-expression name matching no table ends resolution with null rather
					// than falling through to the name search.
					return null;
				}
			}
		}
		// Builds the full function list on each call, which queries the plugin repository again.
		// A function resolves to its declared return type; a void one (null) gives null.
		List<FunctionDefinition> functions = getFunctions();
		for (FunctionDefinition functionDefinition : functions) {
			// The first definition with the name wins, so for overloaded names the overload the
			// repository lists first decides the return type.
			if(functionDefinition.getName().equals(name)){
				return functionDefinition.getReturnType() != null ? new ClassFieldResolver(functionDefinition.getReturnType()) : null;
			}
		}
		return null;
	}
}

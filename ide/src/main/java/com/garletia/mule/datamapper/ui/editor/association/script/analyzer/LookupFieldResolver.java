/*
 * Describes the single get function of a lookup table reached through lookup(name), and resolves a
 * call to get to a MetadataFieldResolver over the table's metadata. It has no fields. For a simple
 * lookup table, the arguments of get follow the table's key fields; other tables take an Object
 * array.
 */
package com.garletia.mule.datamapper.ui.editor.association.script.analyzer;

import com.garletia.mule.datamapper.ui.editor.association.script.FieldDefinition;
import com.garletia.mule.datamapper.ui.editor.association.script.FunctionDefinition;
import com.garletia.mule.datamapper.ui.editor.association.script.parser.MethodCallExpression;
import com.garletia.mule.datamapper.ui.graph.ILookupField;
import com.garletia.mule.datamapper.ui.graph.ILookupTable;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.ISimpleLookupTable;
import com.garletia.mule.datamapper.ui.graph.ListMetadataType;
import com.garletia.mule.datamapper.ui.graph.SimpleMetadataFieldType;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class LookupFieldResolver implements FieldResolver {

	/**
	 * The lookup table whose get function is described.
	 */
	private ILookupTable lookupName;

	public LookupFieldResolver(ILookupTable lookupName) {
		this.lookupName = lookupName;
	}

	public FieldResolver getFieldResolver(String fieldName) {
		return null;
	}

	public List<FieldDefinition> getFields() {
		return Collections.emptyList();
	}

	public List<FunctionDefinition> getFunctions() {
		if(lookupName instanceof ISimpleLookupTable){
			ISimpleLookupTable slt = (ISimpleLookupTable) lookupName;
			List<ILookupField> keys = slt.getKeys();
			// One argument slot per key, in key order: two keys give a get with two argument
			// classes.
			Class[] arguments = new Class[keys.size()];
			int i =0;
			for (ILookupField iLookupField : keys) {
				IMetadataType type = iLookupField.getType();
				// List types become List and simple types their Java class. A key of any other
				// type leaves its slot null, while the index still advances so later keys keep
				// their positions.
				if(type instanceof ListMetadataType){
					arguments[i] = List.class;
				}else if(type instanceof SimpleMetadataFieldType){
					SimpleMetadataFieldType smf = (SimpleMetadataFieldType) type;
					arguments[i] = smf.getJavaClass();
				}
				i++;
			}
			// The key ids are appended to the description so the proposal shows which keys to
			// pass.
			return Arrays.asList(new FunctionDefinition("get", arguments, Object.class, "Query the lookup table with the given arguments "+ slt.getKeysIds()));
		}
		// Tables that are not simple lookup tables get a single Object[] parameter.
		return Arrays.asList(new FunctionDefinition("get", new Class[] {Object[].class}, Object.class, "Query the lookup table with the given arguments"));
	}

	public FieldResolver getFunctionResolver(String name,
			MethodCallExpression methodCall) {
		// Any name other than get ends navigation with null.
		if(name.equals("get")){
			return new MetadataFieldResolver(lookupName.getMetadata());
		}
		return null;
	}

}

/*
 * Stands for a port reached through $in or $out and exposes one entry, "0", which leads to a
 * CTLMetadataFieldResolver over the port's metadata. Any other name, and any call, resolves to
 * null.
 */
package com.garletia.mule.datamapper.ui.editor.association.script.analyzer;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.association.script.FieldDefinition;
import com.garletia.mule.datamapper.ui.editor.association.script.FunctionDefinition;
import com.garletia.mule.datamapper.ui.editor.association.script.parser.MethodCallExpression;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class CTLPortResolver implements FieldResolver {

	private GraphMetadata inputMetadata;

	public CTLPortResolver(GraphMetadata inputMetadata){
		this.inputMetadata = inputMetadata;
	}
	
	public FieldResolver getFieldResolver(String fieldName) {
		// Exact match on "0"; another index such as "1" gives null, so the analyzer returns to the
		// root.
		if(fieldName.equals("0")){
			return new CTLMetadataFieldResolver(inputMetadata);
		}
		return null;
	}

	public List<FieldDefinition> getFields() {
		return Arrays.asList(new FieldDefinition("0", "0", "Reference to the default input metadata."));
	}

	public List<FunctionDefinition> getFunctions() {
		return Collections.emptyList();
	}

	public FieldResolver getFunctionResolver(String name,
			MethodCallExpression methodCall) {
		return null;
	}
}

/*
 * Lists the fields of one GraphMetadata record as completion entries and ends navigation there. It
 * never resolves a field or call to a further resolver and offers no functions. CTLPortResolver
 * creates it for port "0".
 */
package com.garletia.mule.datamapper.ui.editor.association.script.analyzer;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.association.script.FieldDefinition;
import com.garletia.mule.datamapper.ui.editor.association.script.FunctionDefinition;
import com.garletia.mule.datamapper.ui.editor.association.script.parser.MethodCallExpression;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.format.MetadataFieldTypeFactory;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class CTLMetadataFieldResolver implements FieldResolver {
	
	private GraphMetadata metadata;

	public CTLMetadataFieldResolver(GraphMetadata metadata) {
		this.metadata = metadata;
	}

	/**
	 * Returning null makes CTLAnalyzer fall back to the root resolver.
	 */
	public FieldResolver getFieldResolver(String fieldName) {
		return null;
	}

	public List<FieldDefinition> getFields() {
		List<FieldDefinition> result = new ArrayList<FieldDefinition>();
		List<FieldMetadata> fields = TreeMetadataUtils.getFields(metadata);
		for (FieldMetadata fieldMetadata : fields) {
			IMetadataType mtype = MetadataFieldTypeFactory.createMetadataFieldType(fieldMetadata);
			// The label is the field's display label, a colon, then the label of the field's
			// metadata type as built by the type factory.
			String label = TreeMetadataUtils.getFieldLabel(fieldMetadata) + ":" + mtype.getLabel();
			// The inserted text is the field's name converted with toString.
			result.add(new FieldDefinition(fieldMetadata.getName().toString(), label));
		}
		return result;
	}

	public List<FunctionDefinition> getFunctions() {
		return Collections.emptyList();
	}

	public FieldResolver getFunctionResolver(String name,
			MethodCallExpression methodCall) {
		return null;
	}
}

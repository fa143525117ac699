/*
 * Exposes the fields of one metadata structure to the expression analyzer. Each field name
 * resolves to a resolver over that field's Java type, and getFields lists every field with a label
 * for completion. Metadata structures offer no functions, so both function queries return nothing.
 */
package com.garletia.mule.datamapper.ui.editor.association.script.analyzer;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.association.script.FieldDefinition;
import com.garletia.mule.datamapper.ui.editor.association.script.FunctionDefinition;
import com.garletia.mule.datamapper.ui.editor.association.script.parser.MethodCallExpression;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.ListMetadataType;
import com.garletia.mule.datamapper.ui.graph.SimpleMetadataFieldType;
import com.garletia.mule.datamapper.ui.graph.format.MetadataFieldTypeFactory;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/***
 * FieldResolver to resolve all types of field into Java types
 */
public class MetadataFieldResolver  implements FieldResolver{
	
	private GraphMetadata metadata;

	public MetadataFieldResolver(GraphMetadata metadata) {
		this.metadata = metadata;
	}

	public FieldResolver getFieldResolver(String fieldName) {
		// Unknown names give null, and so do fields whose type is neither a list nor a simple
		// type.
		FieldMetadata field = TreeMetadataUtils.getFieldOrRule(metadata, fieldName);
		if (field != null) {
			IMetadataType fieldType = MetadataFieldTypeFactory.createMetadataFieldType(field);
			if (fieldType instanceof ListMetadataType) {
				// List fields resolve only as java.util.List; the element type is not passed on.
				return new ClassFieldResolver(List.class);
			} else if (fieldType instanceof SimpleMetadataFieldType) {
				SimpleMetadataFieldType simpleType = (SimpleMetadataFieldType)fieldType;
				return new ClassFieldResolver(simpleType.getJavaClass());
			}
		}
		return null;
	}

	public List<FieldDefinition> getFields() {
		List<FieldDefinition> result = new ArrayList<FieldDefinition>();
		List<FieldMetadata> fields = TreeMetadataUtils.getFields(metadata);
		/* The label is the field label, a colon and the type label */
		String fieldLabel = null;
		for(FieldMetadata fieldMetadata : fields) {
			IMetadataType metadataFieldType = MetadataFieldTypeFactory.createMetadataFieldType(fieldMetadata);
			// For example, a field labelled name whose type label is string becomes name:string,
			// and a null field label becomes the text null through String.valueOf.
			fieldLabel = new StringBuilder(String.valueOf(TreeMetadataUtils.getFieldLabel(fieldMetadata))).append(":").append(metadataFieldType.getLabel()).toString();
			// The definition takes the field's name and the composed label, with no documentation
			// text.
			result.add(new FieldDefinition(fieldMetadata.getName().toString(), fieldLabel));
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

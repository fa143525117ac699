package com.garletia.mule.datamapper.ui.preview.json;

import org.eclipse.jface.viewers.LabelProvider;

import com.google.gson.JsonElement;

/**
 * Labels a JSON preview node as "name" for objects and arrays and "name : value" for values.
 */
public class JsonTreeLabelProvider extends LabelProvider {

	@Override
	public String getText(Object element) {
		if (element instanceof JsonNode) {
			JsonNode node = (JsonNode) element;
			JsonElement value = node.getJsonValue();
			if (value.isJsonPrimitive() || value.isJsonNull()) {
				// toString gives JSON text, so a string value shows quoted, as name : "x", and a
				// JSON null shows as name : null.
				return node.getName() + " : " + value.toString();
			}
			return node.getName();
		}
		return super.getText(element);
	}
}

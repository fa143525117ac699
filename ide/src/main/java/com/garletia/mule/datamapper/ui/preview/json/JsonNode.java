package com.garletia.mule.datamapper.ui.preview.json;

import org.eclipse.jface.viewers.TreeNode;

import com.google.gson.JsonElement;

/**
 * A node of the JSON preview tree: the member name (or array index) and the JSON value under it.
 */
public class JsonNode extends TreeNode {

	private final String name;

	public JsonNode(String name, JsonElement value) {
		// The JSON value is stored as the TreeNode value, which getJsonValue casts back.
		super(value);
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public JsonElement getJsonValue() {
		return (JsonElement) getValue();
	}
}

package com.garletia.mule.datamapper.ui.preview.json;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.eclipse.jface.viewers.TreeNode;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;

/**
 * Builds the preview tree of a parsed JSON document: objects and arrays become nodes with one
 * child per member or item.
 */
public class JsonNodeFactory {

	public JsonNode toNodeTree(JsonElement root) {
		// The top node is always named "root". A Java null root fails, while a JSON null becomes a
		// leaf.
		return toNode("root", root, null);
	}

	private JsonNode toNode(String name, JsonElement value, JsonNode parent) {
		JsonNode node = new JsonNode(name, value);
		node.setParent(parent);
		List<TreeNode> children = new ArrayList<TreeNode>();
		if (value.isJsonObject()) {
			for (Map.Entry<String, JsonElement> member : value.getAsJsonObject().entrySet()) {
				children.add(toNode(member.getKey(), member.getValue(), node));
			}
		} else if (value.isJsonArray()) {
			JsonArray array = value.getAsJsonArray();
			for (int i = 0; i < array.size(); i++) {
				children.add(toNode("[" + i + "]", array.get(i), node));
			}
		}
		// Children are set only when there are some, so leaves keep TreeNode's default.
		if (!children.isEmpty()) {
			node.setChildren(children.toArray(new TreeNode[children.size()]));
		}
		return node;
	}
}

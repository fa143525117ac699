// generated-own
package com.garletia.mule.datamapper.ui.preview.json;

public class JsonNode extends org.eclipse.jface.viewers.TreeNode {
}

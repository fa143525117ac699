/*
 * Converts a MetadataTreeNode hierarchy into TreeMetadataElement trees in two ways. toTreeElement
 * recurses through every level and picks each node's type and name from the kind of its value:
 * field metadata, graph metadata, or an XPath element. toFlatElement builds a single
 * list-of-elements root. It keeps only the direct field children, replaces list-typed fields with
 * strings, and carries each field's size as width. Both link children through addChild, so parent
 * links are set.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.primitive.ExString;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.graph.ElementMetadataType;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.ListMetadataType;
import com.garletia.mule.datamapper.ui.graph.SimpleMetadataFieldType;
import com.garletia.mule.datamapper.ui.graph.format.MetadataFieldTypeFactory;
import com.garletia.mule.datamapper.ui.graph.impl.DataStructure;
import com.garletia.mule.datamapper.ui.graph.impl.MetadataXPathElement;
import com.garletia.mule.datamapper.ui.utils.QNameUtils;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import javax.xml.namespace.QName;

import org.eclipse.jface.viewers.TreeNode;

public class TreeMetadataElementUtils {

	public static TreeMetadataElement toTreeElement(MetadataTreeNode node) {
		Object value = node.getValue();
		IMetadataType type = null;
		QName name = null;

		// A field's name comes from the local part of its field XPath, which drops any namespace,
		// or else from its escaped label.
		if (value instanceof FieldMetadata) {
			FieldMetadata fieldMetadata = (FieldMetadata) value;
			type = MetadataFieldTypeFactory.createMetadataFieldType(fieldMetadata);
			XPath fieldXPath = TreeMetadataUtils.getFieldXPath(fieldMetadata);
			if (fieldXPath != null && fieldXPath.getName() != null) {
				name = new QName(fieldXPath.getName().getLocalPart());
			} else {
				name = new QName(QNameUtils.escapeName(TreeMetadataUtils.getFieldLabel(fieldMetadata)));
			}
		} else if (value instanceof GraphMetadata) {
			type = ElementMetadataType.get();
			DataStructure dataStructure = TreeMetadataUtils.getDataStructure((GraphMetadata) value);
			// Any data structure other than OBJECT makes the graph a list of elements rather than
			// a single element.
			if (!dataStructure.equals(DataStructure.OBJECT)) {
				type = new ListMetadataType(type);
			}
			// Unlike the field branch, the XPath name is used as a whole QName, keeping its
			// namespace and prefix.
			XPath xpath = ((MetadataTreeNode) node).getXpath();
			if (xpath != null) {
				name = xpath.getName();
			} else {
				name = new QName(QNameUtils.escapeName(((GraphMetadata) value).getName()));
			}

		} else if (value instanceof MetadataXPathElement) {
			type = ElementMetadataType.get();
			XPath xpath = ((MetadataTreeNode) node).getXpath();
			if (xpath != null) {
				name = xpath.getName();
			} else {
				name = new QName(QNameUtils.escapeName(((MetadataXPathElement) value).getName()));
			}
		}
		// If the value is none of the three handled kinds, the element is built with a null type
		// and a null name.
		TreeMetadataElement result = new TreeMetadataElement(type, name);
		TreeNode[] children = node.getChildren();
		// Every child must be a MetadataTreeNode, because of the cast; the recursion converts the
		// whole subtree depth first.
		if (children != null) {
			for (TreeNode treeNode : children) {
				result.addChild(toTreeElement((MetadataTreeNode) treeNode));
			}
			return result;
		}
		return result;
	}

	/**
	 * The root is always a list of elements; when the node has no XPath, its value must be
	 * GraphMetadata or the cast fails.
	 */
	public static TreeMetadataElement toFlatElement(MetadataTreeNode node) {
		Object value = node.getValue();
		IMetadataType type = null;
		QName name = null;

		type = new ListMetadataType(ElementMetadataType.get());
		XPath xpath = node.getXpath();
		if (xpath != null) {
			name = xpath.getName();
		} else {
			GraphMetadata graphMetadata = (GraphMetadata) value;
			// Unlike toTreeElement, the graph name is used here without escaping.
			name = new QName(graphMetadata.getName());
		}

		TreeMetadataElement result = new TreeMetadataElement(type, name);

		if (value instanceof GraphMetadata) {
			result.setDelimiter(TreeMetadataUtils.getDelimiter((GraphMetadata) value));
		}

		TreeNode[] children = node.getChildren();
		if (children != null) {
			for (TreeNode child : children) {
				Object childValue = ((MetadataTreeNode) child).getValue();
				// Non-field children are skipped and nothing below the first level is visited, so
				// nested structures are dropped.
				if (childValue instanceof FieldMetadata) {
					FieldMetadata field = (FieldMetadata) childValue;
					type = MetadataFieldTypeFactory.createMetadataFieldType(field);
					// flat formats have no list fields, those are written as plain strings
					type = type instanceof ListMetadataType ? SimpleMetadataFieldType.String : type;
					XPath fieldXPath = TreeMetadataUtils.getFieldXPath(field);
					if (fieldXPath != null && fieldXPath.getName() != null) {
						name = new QName(fieldXPath.getName().getLocalPart());
					} else {
						name = new QName(TreeMetadataUtils.getFieldLabel(field));
					}
					TreeMetadataElement fieldElement = new TreeMetadataElement(type, name);
					// The size text must parse as a long, for example "8" gives width 8; without a
					// size the width stays at the default of 10.
					ExString size = field.getSize();
					if (size != null) {
						fieldElement.setWidth(Long.parseLong(size.toString()));
					}

					result.addChild(fieldElement);
				}
			}
			return result;
		}
		return result;
	}
}

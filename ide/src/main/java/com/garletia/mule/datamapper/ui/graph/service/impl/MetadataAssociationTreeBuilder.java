/*
 * Builds a MetadataAssociationTree from associations that are sorted by level. The first pass adds
 * one GraphMetadata node per association under every node registered for the parent XPath of its
 * output, creating any missing ancestors recursively. The second pass hangs each metadata node's
 * non-internal fields under it, inserting XPath nodes for intermediate path steps. Sorting by
 * level lets a parent's node be registered before its children look it up; otherwise a placeholder
 * node is created for that path. Each create call resets the map and the root.
 */
package com.garletia.mule.datamapper.ui.graph.service.impl;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IMetadataContainer;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MetadataAssociationTreeBuilder {

	/**
	 * Every metadata or placeholder node is registered under its path. One path holds several
	 * nodes when an ancestor path has several nodes.
	 */
	private Map<XPath, List<Node<?>>> nodesByMetadataByXPath;

	private Node<?> root;

	public MetadataAssociationTree create(
			List<IMetadataAssociation> sortedByLevel,
			IMetadataContainer container) {
		nodesByMetadataByXPath = new HashMap<XPath, List<Node<?>>>();
		// The virtual root has no value and UNKNOWN_POSITION (-1), so its position is taken from
		// its first child.
		root = new Node<Object>(null, null, null, -1);
		List<Node<GraphMetadata>> metadataNodes = new ArrayList<Node<GraphMetadata>>();

		for (IMetadataAssociation metadataAssociation : sortedByLevel) {

			GraphMetadata output = metadataAssociation.getOutput();
			XPath metadataXPath = TreeMetadataUtils.getMetadataXPath(output);
			int metadataIndex = TreeMetadataUtils.getMetadataIndex(output);
			List<Node<?>> parents = getOrCreateParentMetadataNode(container,
					metadataXPath);

			// One node is made per parent node. An association whose parent path has two nodes
			// therefore appears twice, and both copies share the association.
			for (Node<?> parentNode : parents) {
				Node<GraphMetadata> newNode = new Node<GraphMetadata>(output,
						metadataAssociation, metadataXPath, metadataIndex);
				metadataNodes.add(newNode);
				parentNode.addChild(newNode);
				registerNode(newNode);
			}
		}

		// Fields are attached only after every metadata node exists. Field nodes are never
		// registered, so they cannot become metadata parents.
		for (Node<GraphMetadata> node : metadataNodes) {
			List<FieldMetadata> fields = TreeMetadataUtils.getFields(node
					.getValue());
			for (FieldMetadata fieldMetadata : fields) {
				if (TreeMetadataUtils.isInternalField(fieldMetadata))
					continue;

				XPath fieldXPath = TreeMetadataUtils.getFieldXPath(fieldMetadata);
				int fieldIndex = TreeMetadataUtils.getFieldIndex(fieldMetadata);
				Node<FieldMetadata> fieldNode = new Node<FieldMetadata>(
						fieldMetadata, node.getMapping(), fieldXPath,
						fieldIndex);

				Node<?> parentNode = getOrCreateParentFieldNode(node,
						fieldXPath);
				parentNode.addChild(fieldNode);
			}
		}

		return new MetadataAssociationTree(root);
	}

	/**
	 * Walks up from the field's parent path to the node's path, collecting the steps top-down,
	 * then walks down, reusing or creating an XPath node per step. For node /a and field /a/b/c/f,
	 * the steps are [/a/b, /a/b/c]. This assumes the field lies below the node.
	 */
	private Node<?> getOrCreateParentFieldNode(Node<GraphMetadata> node,
			XPath fieldXPath) {
		Node<?> parentNode = node;

		LinkedList<XPath> pathToSearch = new LinkedList<XPath>();
		XPath searchPath = fieldXPath.getParentPath();
		while (!searchPath.equals(node.getPath())) {
			pathToSearch.addFirst(searchPath);
			searchPath = searchPath.getParentPath();
		}

		for (XPath xPath : pathToSearch) {
			List<Node<?>> children = parentNode.getChildren();
			Node<?> newParent = searchNode(xPath, children);
			if (newParent == null) {
				newParent = new Node<XPath>(xPath, node.getMapping(), xPath, -1);
				parentNode.addChild(newParent);
			}
			parentNode = newParent;
		}
		return parentNode;
	}

	/**
	 * Linear scan; if several children match, the last one is returned.
	 */
	private Node<?> searchNode(XPath xPath, List<Node<?>> children) {
		Node<?> result = null;
		for (Node<?> child : children) {
			if (child.getPath().equals(xPath)) {
				result = child;
			}
		}
		return result;
	}

	/**
	 * Top-level paths (no parent path) get the root. An unregistered parent path is resolved
	 * recursively, then a placeholder with a null mapping is created under each grandparent node:
	 * a GraphMetadata node if the container has metadata for that path, otherwise an XPath node.
	 */
	private List<Node<?>> getOrCreateParentMetadataNode(
			IMetadataContainer container, XPath path) {
		XPath parentPath = path.getParentPath();
		if (parentPath == null)
			return Arrays.<Node<?>> asList(root);

		List<Node<?>> result = nodesByMetadataByXPath.get(parentPath);
		if (result == null) {
			List<Node<?>> granPa = getOrCreateParentMetadataNode(container,
					parentPath);
			for (Node<?> parentNode : granPa) {
				GraphMetadata metadataFromXPath = searchMetadataFromXPath(
						container, parentPath);
				if (metadataFromXPath != null) {
					Node<GraphMetadata> newParentNode = new Node<GraphMetadata>(
							metadataFromXPath, null, parentPath, -1);
					parentNode.addChild(newParentNode);
					registerNode(newParentNode);
				} else {
					Node<XPath> newParentNode = new Node<XPath>(parentPath,
							null, parentPath, -1);
					parentNode.addChild(newParentNode);
					registerNode(newParentNode);
				}
			}
			// Read again from the map because registerNode filled this list inside the loop.
			return nodesByMetadataByXPath.get(parentPath);
		}
		return result;
	}

	public GraphMetadata searchMetadataFromXPath(
			IMetadataContainer container, XPath xpath) {
		List<GraphMetadata> graphMetadata = container.getGraphMetadata();
		for (GraphMetadata metadata : graphMetadata) {
			if (TreeMetadataUtils.getMetadataXPath(metadata).equals(xpath)) {
				return metadata;
			}
		}
		return null;
	}

	/**
	 * Creates the list for a path on first use and appends to it.
	 */
	private List<Node<?>> registerNode(Node<?> newNode) {
		List<Node<?>> list = nodesByMetadataByXPath.get(newNode.getPath());
		if (list == null) {
			list = new ArrayList<Node<?>>();
			nodesByMetadataByXPath.put(newNode.getPath(), list);
		}
		list.add(newNode);
		return list;
	}
}

package com.garletia.mule.datamapper.ui.graph.service.impl;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Represents a node of the association tree.<BR>
 * Contains an element ({@link FieldMetadata},{@link GraphMetadata}, or
 * {@link XPath}. The parent node may be retrieved, as well as the children
 * nodes. This node can store the mapping, but the mapping should be shared
 * between all the metadata association.<BR>
 * By default the position of the node is {@link Node#UNKNOWN_POSITION} and the
 * node will get the position of the first child, if any.<BR>
 */
public class Node<T> {

	/**
	 * Marks a node whose position comes from its first sorted child.
	 */
	public static final int UNKNOWN_POSITION = -1;

	private List<Node<?>> children;

	private T value;

	private IMetadataAssociation mapping;

	private Node<?> parent;

	private int position;

	private XPath path;

	/**
	 * Set by addChild so that sorting happens lazily on the next getChildren call.
	 */
	private boolean childrenNeedsSort = false;

	/**
	 * Creates a node. The parent reference should be added at each node when
	 * added as a child of another node.
	 * 
	 * @param value
	 *            The metadata, or {@link XPath} when this node not associated
	 *            with any metadata.
	 */
	public Node(T value, IMetadataAssociation mapping, XPath path, int position) {
		this.value = value;
		this.mapping = mapping;
		this.path = path;
		this.position = position;
		this.children = new ArrayList<Node<?>>();
	}

	/**
	 * @return The path of this node.
	 */
	public XPath getPath() {
		return path;
	}

	/**
	 * Adds the child node and modifies the parent reference on the child node.
	 * 
	 * @param node
	 *            The child node.
	 * @throws IllegalStateException
	 *             when node parent is not null.
	 */
	public void addChild(Node<?> node) {
		// The child is added before the parent check, so a rejected node still remains in this
		// list.
		children.add(node);
		if (node.parent != null)
			throw new IllegalStateException("node already has a parent");
		node.parent = this;
		childrenNeedsSort = true;
	}

	/**
	 * @return The node position. When it is {@link Node#UNKNOWN_POSITION}, the
	 *         position of the first child is returned, or
	 *         {@link Node#UNKNOWN_POSITION} when there are no children.
	 */
	public int getPosition() {
		// Resolved recursively. A chain of placeholders takes the first real position found below
		// it, or -1 when no node below has a position.
		if (position == UNKNOWN_POSITION)
			// position is on the first child
			return getChildren().isEmpty() ? UNKNOWN_POSITION : getChildren()
					.get(0).getPosition();
		return position;
	}

	/**
	 * @return an unmodifiable list of children.
	 */
	public List<Node<?>> getChildren() {
		if (childrenNeedsSort) {
			// Sorts ascending by position. Nodes with unknown positions (-1) sort first.
			Collections.sort(children, new Comparator<Node<?>>() {
				@Override
				public int compare(Node<?> o1, Node<?> o2) {
					return ((Integer) o1.getPosition())
							.compareTo(o2.getPosition());
				}
			});
			childrenNeedsSort = false;
		}

		// The returned view reflects later additions made through addChild.
		return Collections.unmodifiableList(children);
	}

	/**
	 * @return The parent node for this node. May be null.
	 */
	public Node<?> getParent() {
		return parent;
	}

	/**
	 * @return the value of this instance. For a node, it is the value
	 *         associated with this node, which may be a {@link GraphMetadata}
	 *         , a {@link FieldMetadata}, or an {@link XPath}.
	 */
	public T getValue() {
		return value;
	}

	/**
	 * @return The mapping of this metadata. Two {@link FieldMetadata} of two
	 *         different association may get the same mapping instance. This
	 *         variable caries on the information needed to generate the mapping
	 *         part at field level.
	 * 
	 *         May be null when not known.
	 */
	public IMetadataAssociation getMapping() {
		return mapping;
	}

	/**
	 * True if this node or any of its ancestors holds GraphMetadata.
	 */
	private boolean containsParentMetadata() {
		if ((value instanceof GraphMetadata))
			return true;
		if (parent != null)
			return parent.containsParentMetadata();
		return false;
	}

	/**
	 * True for GraphMetadata that has no GraphMetadata above it, i.e. the outermost metadata on
	 * its branch.
	 */
	public boolean isRootAssociation() {
		if ((parent != null)) {
			if (value instanceof GraphMetadata && !parent.containsParentMetadata()) {
				return true;
			}
			return false;
		}
		return (value instanceof GraphMetadata);
	}

	@Override
	public String toString() {
		return "Node (value=" + value + ", path=" + path + ") -> " + children;
	}

}

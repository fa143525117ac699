package com.garletia.mule.datamapper.ui.graph.service.impl;

import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IMetadataContainer;

import java.util.List;

/**
 * Aggregates metadata and nodes in a hierarchic structure.<BR>
 */
public class MetadataAssociationTree {

	/**
	 * Root is used to contain all the first level input metadata.
	 */
	private Node<?> root;

	/**
	 * @param root
	 *            The virtual root. It is used to contain all first level graph
	 *            metadata sources.
	 */
	public MetadataAssociationTree(Node<?> root) {
		this.root = root;
	}

	/**
	 * @return The virtual root. It contains all the first level graph metadata
	 *         sources.
	 */
	public Node<?> getRoot() {
		return root;
	}

	@Override
	public String toString() {
		return MetadataAssociationTree.class.getSimpleName() + " [root="
				+ root + "]";
	}

	/**
	 * Builds a tree from associations that must be ordered by level, so that parents are
	 * registered before their children are looked up.
	 */
	public static MetadataAssociationTree create(
			List<IMetadataAssociation> sortedByLevel,
			IMetadataContainer container) {
		MetadataAssociationTreeBuilder builder = new MetadataAssociationTreeBuilder();
		return builder.create(sortedByLevel, container);
	}
}

/*
 * Walks the association tree depth first, below the root. Start runs before a node's children and
 * end runs after them.
 */
package com.garletia.mule.datamapper.ui.graph.service.impl;

public class DepthFirstTreeTraversal implements ITreeTraversal {

	/**
	 * Recursion depth equals the tree height.
	 */
	private void traverseTree(Node<?> tree, Predicate predicate) {

		predicate.start(tree);

		for (int x = 0; x < tree.getChildren().size(); x++) {
			traverseTree(tree.getChildren().get(x),predicate);
		}

		predicate.end(tree);
	}
	
	@Override
	public void traverse(MetadataAssociationTree tree, Predicate predicate) {
		Node<?> currentNode = tree.getRoot();
		for (int x = 0; x < currentNode.getChildren().size(); x++) {
			traverseTree(currentNode.getChildren().get(x),predicate);
		}
	}

}

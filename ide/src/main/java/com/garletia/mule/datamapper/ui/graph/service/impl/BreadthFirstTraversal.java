/*
 * Walks the association tree level by level, leaving out the root. The root's direct children get
 * start and end; deeper nodes get only start, in queue order.
 */
package com.garletia.mule.datamapper.ui.graph.service.impl;

import java.util.LinkedList;
import java.util.List;
import java.util.Queue;

public class BreadthFirstTraversal implements ITreeTraversal {

	/**
	 * Instance state shared between calls; each traverse drains it before returning.
	 */
	private Queue<Node<?>> queue = new LinkedList<Node<?>>();

	@Override
	public void traverse(MetadataAssociationTree tree, Predicate predicate) {
		List<Node<?>> childNodes = tree.getRoot().getChildren();

		for (Node<?> children : childNodes) {
			predicate.start(children);
			queue.add(children);
			predicate.end(children);
		}

		breadthFirstTraversal(predicate);
	}

	private void breadthFirstTraversal(Predicate predicate) {
		while (!queue.isEmpty()) {
			Node<?> element = queue.poll();

			for (Node<?> child : element.getChildren()) {
				queue.add(child);
				predicate.start(child);
			}
		}
	}
}

/*
 * Strategy for walking a metadata association tree and passing its nodes to a predicate.
 */
package com.garletia.mule.datamapper.ui.graph.service.impl;

public interface ITreeTraversal {

	public void traverse(MetadataAssociationTree tree, Predicate predicate);
	
}

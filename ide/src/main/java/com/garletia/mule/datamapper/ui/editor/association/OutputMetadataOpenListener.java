/*
 * Open listener for the output tree that keeps the base class's open handling but performs no
 * edit.
 */
package com.garletia.mule.datamapper.ui.editor.association;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.viewers.TreeNode;
import org.mule.tooling.utils.eventbus.EventBus;

public class OutputMetadataOpenListener extends AbstractMetadataOpenListener {

	public OutputMetadataOpenListener(EventBus bus, CommandStack stack) {
		super(bus, stack);
	}

	/**
	 * Intentionally empty, so opening a field node in the output tree changes nothing.
	 */
	public void doEdit(TreeNode fieldNode){
	  // No EDIT
	}
}

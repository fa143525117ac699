/*
 * Callback for handlers that take an IMetadataRule to remove; RemoveMetadataRuleEvent delivers it
 * through removeMetadataRule.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.IMetadataRule;

import org.mule.tooling.utils.eventbus.IEventHandler;

public interface IRemoveMetadataRuleListener extends IEventHandler {

	public void removeMetadataRule(IMetadataRule rule);
}

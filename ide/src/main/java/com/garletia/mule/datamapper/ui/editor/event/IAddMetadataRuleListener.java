/*
 * Handler contract for ON_RULE_ADDED; addMetadataRule receives the one IMetadataRule being added.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.IMetadataRule;

import org.mule.tooling.utils.eventbus.IEventHandler;

public interface IAddMetadataRuleListener extends IEventHandler {
	public void addMetadataRule(IMetadataRule rule);
}

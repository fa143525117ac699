/*
 * Rule selection callback: MetadataRuleSelectedEvent calls onRuleSelected for a non-null rule and
 * onRuleUnselected for a null one.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.IMetadataRule;

import org.mule.tooling.utils.eventbus.IEventHandler;

public interface IRuleSelectionListener extends IEventHandler {

	void onRuleSelected(IMetadataRule rule);

	void onRuleUnselected();
}

/*
 * Event for a change in rule selection, typed as ON_RULE_SELECTION_CHANGED. Whether the carried
 * rule is null decides which IRuleSelectionListener method runs.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.IMetadataRule;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

public class MetadataRuleSelectedEvent implements IEvent<IRuleSelectionListener> {

	private IMetadataRule rule;

	public MetadataRuleSelectedEvent(IMetadataRule rule) {
		this.rule = rule;
	}

	@Override
	public EventType<IRuleSelectionListener> getAssociatedType() {
		return DataMapperEventTypes.ON_RULE_SELECTION_CHANGED;
	}

	public void dispatch(IRuleSelectionListener handler) {
		// Null stands for a cleared selection, so new MetadataRuleSelectedEvent(null) reaches
		// onRuleUnselected with no argument.
		if (rule != null)
			handler.onRuleSelected(rule);
		else
			handler.onRuleUnselected();
	}
}

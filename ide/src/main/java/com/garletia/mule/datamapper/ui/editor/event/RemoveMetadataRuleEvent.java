/*
 * Event that carries the IMetadataRule to remove and passes it to
 * IRemoveMetadataRuleListener.removeMetadataRule on dispatch, typed as ON_RULE_REMOVED.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.IMetadataRule;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

public class RemoveMetadataRuleEvent implements IEvent<IRemoveMetadataRuleListener> {

	private IMetadataRule rule;

	public RemoveMetadataRuleEvent(IMetadataRule rule) {
		this.rule = rule;
	}

	@Override
	public EventType<IRemoveMetadataRuleListener> getAssociatedType() {
		return DataMapperEventTypes.ON_RULE_REMOVED;
	}

	@Override
	public void dispatch(IRemoveMetadataRuleListener handler) {
		handler.removeMetadataRule(rule);
	}
}

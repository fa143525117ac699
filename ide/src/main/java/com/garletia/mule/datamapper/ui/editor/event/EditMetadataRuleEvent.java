/*
 * Reports an edit of an IMetadataRule under ON_RULE_EDITED, carrying the rule together with the
 * oldType, oldName and oldXPath values given at construction.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.IMetadataRule;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

public class EditMetadataRuleEvent implements IEvent<IEditMetadataRuleListener> {
	
	private IMetadataRule argument;
	private IMetadataType oldType;
	private String oldName;
	private final String oldXPath;

	public EditMetadataRuleEvent(IMetadataRule argument, IMetadataType oldType, String oldName, String oldXPath) {
		this.argument = argument;
		this.oldType = oldType;
		this.oldName = oldName;
		this.oldXPath = oldXPath;
	}

	public EventType<IEditMetadataRuleListener> getAssociatedType() {
		return DataMapperEventTypes.ON_RULE_EDITED;
	}

	@Override
	public void dispatch(IEditMetadataRuleListener handler) {
		// oldName and oldXPath are both Strings, so swapping them would still compile. Keep name
		// second and XPath last, as editMetadataRule declares them.
		handler.editMetadataRule(argument, oldName, oldType, oldXPath);
	}

}

/*
 * Handler contract for ON_RULE_EDITED; EditMetadataRuleEvent fills the parameter named type with
 * its oldType, after oldName and before oldXPath.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.IMetadataRule;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;

import org.mule.tooling.utils.eventbus.IEventHandler;

public interface IEditMetadataRuleListener extends IEventHandler {
	public void editMetadataRule(IMetadataRule rule, String oldName, IMetadataType type, String oldXPath);
}

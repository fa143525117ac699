/*
 * Opens an editor for an activated input tree node, choosing the edit action by the type of the
 * node's value: lookup tables, rules and input arguments each get their own action, and any other
 * value is ignored. The flow, stack, bus, context provider and current mapping come from the base
 * listener's getters.
 */
package com.garletia.mule.datamapper.ui.editor.association;

import com.garletia.mule.datamapper.ui.ISelectionProvider;
import com.garletia.mule.datamapper.ui.arguments.EditInputArgumentAction;
import com.garletia.mule.datamapper.ui.editor.lookup.actions.EditLookupTableAction;
import com.garletia.mule.datamapper.ui.editor.rule.actions.EditRuleAction;
import com.garletia.mule.datamapper.ui.graph.ILookupTable;
import com.garletia.mule.datamapper.ui.graph.IMetadataRule;
import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.viewers.TreeNode;
import org.mule.tooling.utils.eventbus.EventBus;

public class InputMetadataOpenListener extends AbstractMetadataOpenListener{

	public InputMetadataOpenListener(EventBus bus, CommandStack stack) {
		super(bus, stack);
	}
	@Override
	public void doEdit(TreeNode node) {
		//we only open edit for rules, lookup tables and input arguments
		
		Object value = node.getValue();
		
		// The cast runs only when the edit action asks for the selection. This provider is passed
		// only in the rule branch, so value is an IMetadataRule whenever it is called.
		ISelectionProvider<IMetadataRule> selectionProvider = new ISelectionProvider<IMetadataRule>() {
			@Override
			public IMetadataRule getSelection() {
				return (IMetadataRule) value;
			}
		};
		if(value instanceof ILookupTable){
			
			new EditLookupTableAction((ILookupTable) value, getFlow(), getMuleFlowProvider(), getStack(), getBus()).run();
		} else if(value instanceof IMetadataRule){
			
			EditRuleAction editRuleAction = new EditRuleAction(getBus(), 
					getStack(), 
					getContextProvider(), 
					selectionProvider, getCurrentMapping());
			// The flow is not a constructor argument, so it is set before run.
			editRuleAction.setFlow(getFlow());
			editRuleAction.run();

		}else if(value instanceof InputArgument){
			new EditInputArgumentAction(getBus(), (InputArgument)value).run();
		}
	}
}

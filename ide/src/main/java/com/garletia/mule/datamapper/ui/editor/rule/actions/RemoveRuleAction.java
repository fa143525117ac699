/*
 * Removes the selected rule from the current association through an undoable command. The removal
 * is refused when the association's script analyzer reports the rule as still in use. A bus
 * listener keeps the current association in step with selection events. The rule itself is read
 * from the selection provider at run time.
 */
package com.garletia.mule.datamapper.ui.editor.rule.actions;

import com.garletia.mule.datamapper.ui.ISelectionProvider;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IAssociationSelectionListener;
import com.garletia.mule.datamapper.ui.editor.treeeditor.commands.RemoveMetadataRuleCommand;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IMetadataRule;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.mule.tooling.utils.eventbus.EventBus;

public class RemoveRuleAction extends Action {
	/**
	 * Replaced on each selection event, and null after unselection.
	 */
	private IMetadataAssociation currentMapping;
	private CommandStack stack;
	private EventBus bus;
	private ISelectionProvider<IMetadataRule> selectionProvider;

	public RemoveRuleAction(EventBus bus, CommandStack stack, ISelectionProvider<IMetadataRule> selectionProvider) {
		super();
		this.bus = bus;
		this.stack = stack;
		this.selectionProvider = selectionProvider;
		init();
	}

	protected void init() {
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
		setDisabledImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));
		setText("Remove");
		bus.registerListener(DataMapperEventTypes.ON_ASSOCIATION_SELECTION_CHANGED, new IAssociationSelectionListener() {

			@Override
			public void onAssociationSelected(IMetadataAssociation mapping) {
				setCurrentMapping(mapping);
			}

			@Override
			public void onAssociationUnselected(IMetadataAssociation mapping) {
				setCurrentMapping(null);
			}
		});
		
	}

	@Override
	public void run() {
		IMetadataRule selectedElement = selectionProvider.getSelection();
		// With no rule selected, run does nothing and shows no dialog.
		if (selectedElement != null) {
			// A rule the analyzer reports as used is not removed; the error dialog tells the user
			// to drop its references first.
			if (!currentMapping.getScriptAnalyzer().isRuleUsed(selectedElement)) {
				stack.execute(new RemoveMetadataRuleCommand(selectedElement, getCurrentMapping(), bus));
				// The action is disabled right after the removal, and nothing in this class
				// enables it again.
				setEnabled(false);
			} else {
				MessageDialog.openError(Display.getCurrent().getActiveShell(), "Can not remove rule", "Rule can not be removed as is being used. Remove all reference of this rule and try again.");
			}
		}

	}

	public void setCurrentMapping(IMetadataAssociation currentMapping) {
		this.currentMapping = currentMapping;
	}

	public IMetadataAssociation getCurrentMapping() {
		return currentMapping;
	}

}

/*
 * Opens an edit dialog for the rule chosen in a selection provider and applies the changes as an
 * undoable command. The current association comes from the constructor, and selection events on
 * the bus overwrite it; unselection clears it. run fills the dialog with the rule's name and type,
 * plus its XPath made relative to the metadata XPath of the association's input. On OK it executes
 * one edit command with the dialog's values. The flow passed to the dialog is whatever setFlow
 * last stored.
 */
package com.garletia.mule.datamapper.ui.editor.rule.actions;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.ISelectionProvider;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IAssociationSelectionListener;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.editor.rule.EditRuleDialog;
import com.garletia.mule.datamapper.ui.editor.treeeditor.IXPathContextProvider;
import com.garletia.mule.datamapper.ui.editor.treeeditor.commands.EditMetadataRuleCommand;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IMetadataRule;
import com.garletia.mule.datamapper.ui.utils.DataMapperImages;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.mule.tooling.utils.eventbus.EventBus;

public class EditRuleAction extends Action {
	private IMetadataAssociation currentMapping;
	private EventBus bus;
	private CommandStack stack;	
	/**
	 * Fixed at construction, unlike AddRuleAction, which replaces its provider for each opened
	 * flow.
	 */
	private IXPathContextProvider contextProvider;
	private IDataMapperFlow flow;

	private ISelectionProvider<IMetadataRule> selectionProvider;
	
	public EditRuleAction(EventBus bus, CommandStack stack, 
			IXPathContextProvider contextProvider, ISelectionProvider<IMetadataRule> selectionProvider
			){
		super();
		this.bus = bus;
		this.stack = stack;
		this.contextProvider = contextProvider;
		this.selectionProvider = selectionProvider;
		init();
	}

	public EditRuleAction(EventBus bus, CommandStack stack, 
			IXPathContextProvider contextProvider, ISelectionProvider<IMetadataRule> selectionProvider,
			IMetadataAssociation currentMapping) {
		this(bus, stack, contextProvider, selectionProvider);
		// Assigned after init has registered the listener, so this value holds only until the next
		// selection event.
		this.currentMapping = currentMapping;
	}


	protected void init() {
		setImageDescriptor(DataMapperImages.get().getImageDescriptor("/icons/edit.gif"));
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
		
		
		setText("Edit");		
	}
	
	@Override
	public void run() {
		EditRuleDialog dialog = new EditRuleDialog(Display.getCurrent().getActiveShell(), getFlow(), contextProvider, getCurrentMapping(),  bus);
		dialog.setEditOnly(true);
		// The rule is read from the selection provider at run time, not cached when the action is
		// created.
		IMetadataRule selectedElement = selectionProvider.getSelection();
		GraphMetadata input = getCurrentMapping().getInput();
		XPath metadataXPath = TreeMetadataUtils.getMetadataXPath(input);
		String targetXPath = selectedElement.getXPath();
		// This uses the same relative conversion as AddRuleAction, so the edit dialog shows paths
		// in the same form as the add dialog.
		String relativePath = XPath.makeXPathRelatveTo(targetXPath, metadataXPath);
		dialog.setName(selectedElement.getName());
		dialog.setXpath(relativePath);
		dialog.setFieldType(selectedElement.getType());	
		
		int open = dialog.open();
		if (open==Window.OK){
			// The command receives the rule plus the new values rather than edited state, and
			// running it on the stack makes the edit undoable.
			stack.execute(new EditMetadataRuleCommand(bus, selectedElement, dialog.getName(), dialog.getXpath(), dialog.getFieldType()));
		}
		
		
	}


	
	public void setCurrentMapping(IMetadataAssociation currentMapping) {
		this.currentMapping = currentMapping;
	}
	
	public IMetadataAssociation getCurrentMapping() {
		return currentMapping;
	}

	public void setFlow(IDataMapperFlow flow) {
		this.flow = flow;
	}
	
	public IDataMapperFlow getFlow() {
		return flow;
	}

}

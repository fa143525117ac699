/*
 * Adds a mapping between a source node and a target node of the open data-mapper flow. The flow
 * arrives through the bus, and the action is enabled only while a flow is set. run asks for the
 * source, target, name and filter in the association dialog, then passes them to doAddMapping.
 * doAddMapping generates default mapping code for the script type and puts any removals the user
 * confirms, plus the new association, into one compound command on the stack, so a single undo
 * reverts all of them.
 */
package com.garletia.mule.datamapper.ui.editor.association.actions;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.association.AssociationEditorDialog;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IOpenDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.editor.treeeditor.commands.AddMetadataAssociationCommand;
import com.garletia.mule.datamapper.ui.editor.treeeditor.commands.RemoveMetadataAssociationCommand;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IScriptBuilder;
import com.garletia.mule.datamapper.ui.graph.RuntimeFeaturesSupports;
import com.garletia.mule.datamapper.ui.graph.ScriptToolsFactory;
import com.garletia.mule.datamapper.ui.graph.ScriptType;
import com.garletia.mule.datamapper.ui.graph.impl.DataStructure;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.List;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.mule.tooling.utils.eventbus.EventBus;

public class AddAssociationAction extends Action {

	public static final String ADD_MAPPING = "Add Mapping";
	/**
	 * Set only by setDataMapperFlow, either from the open-flow listener or from outside callers;
	 * run and doAddMapping read it through getDataMapperFlow.
	 */
	private IDataMapperFlow flow;
	private final CommandStack stack;
	private final EventBus bus;
	

	public AddAssociationAction(final CommandStack stack, final EventBus bus) {
		super(ADD_MAPPING);
		this.stack = stack;
		this.bus = bus;
		updateEnabledState(this.flow);
		// The flow arrives only through the bus; until an open-flow event fires, the flow is null
		// and the action stays disabled.
		bus.registerListener(DataMapperEventTypes.ON_OPEN_DATAMAPPER_FLOW,new IOpenDataMapperFlowListener() {
			
			@Override
			public void onOpenDataMapperFlow(IDataMapperFlow flow) {
				setDataMapperFlow(flow);	
			}
		}
		);
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
				.getImageDescriptor(ISharedImages.IMG_OBJ_ADD));
	}

	@Override
	public void run() {
		// The script type is read from the flow before the dialog opens and is passed unchanged to
		// doAddMapping, so the generated code and the add command use the same type.
		ScriptType type = new RuntimeFeaturesSupports(getDataMapperFlow()).getCurrentScriptType();
		// The dialog gets the format of the flow's input metadata and is parented to the active
		// shell of the current display, so run must be called on the UI thread.
		AssociationEditorDialog editorDialog = new AssociationEditorDialog(Display.getCurrent().getActiveShell(), false, getDataMapperFlow().getInputMetadata().getFormat(),bus);
		editorDialog.setCaption(ADD_MAPPING);
		editorDialog.setDataMapperFlow(getDataMapperFlow());
		int open = editorDialog.open();
		// Cancelling or closing the dialog leaves the flow untouched; only OK leads to
		// doAddMapping.
		if (open == Window.OK) {
			final GraphMetadata source = editorDialog.getSourceNode();
			final GraphMetadata target = editorDialog.getTargetNode();
			this.doAddMapping(source, target, editorDialog.getName(),
					editorDialog.getXpathExpression(), type);
		}
	}

	/**
	 * Returns the association created by the add command, or null when the user cancels a
	 * duplicate-target prompt, in which case nothing reaches the stack.
	 */
	public IMetadataAssociation doAddMapping(final GraphMetadata source,
			final GraphMetadata target, final String name,
			final String filter, final ScriptType type) {
		IScriptBuilder scriptBuilder = ScriptToolsFactory
				.getScriptBuilder(type);
		// The default code is generated before any prompt, so it is computed even when the user
		// later cancels.
		String mappingCode = scriptBuilder.generateDefaultMapping(source,
				target);
		CompoundCommand compoundCommand = new CompoundCommand();
		// Only targets whose data structure is OBJECT are limited to one mapping; other targets
		// receive an additional mapping without any prompt.
		if (TreeMetadataUtils.getDataStructure(target) == DataStructure.OBJECT) {
			List<IMetadataAssociation> mappings = getDataMapperFlow()
					.getMappings();
			// Each existing mapping whose output equals the target gets its own prompt, so two
			// such mappings produce two questions in list order.
			for (IMetadataAssociation mapping : mappings) {
				if (mapping.getOutput().equals(target)) {
					MessageDialog dg = new MessageDialog(Display.getCurrent()
							.getActiveShell(), "Error while trying to assign"
							+ target.getName(), null, target.getName()
							+ " element does not support more than one Element Mapping as target. Do you want to delete '"
							+ mapping.getName() + "' mapping?",
							MessageDialog.QUESTION_WITH_CANCEL, new String[] {
									IDialogConstants.YES_LABEL,
									IDialogConstants.NO_LABEL,
									IDialogConstants.CANCEL_LABEL }, 0);
					// button indexes: 0 = yes, 1 = no, 2 = cancel
					switch (dg.open()) {
					case 0:
						// Removals are added before the add command, so when the compound runs,
						// old mappings are removed before the new one is added.
						compoundCommand.add(new RemoveMetadataAssociationCommand(
								getDataMapperFlow(), mapping,bus));
						break;
					case 2:
						return null;
					}
				}
			}

		}
		AddMetadataAssociationCommand associationCommand = new AddMetadataAssociationCommand(
				getDataMapperFlow(), source, target, type, mappingCode, name,
				filter,bus);
		compoundCommand.add(associationCommand);
		// Executing the compound command as one stack entry means one undo restores the removed
		// mappings and drops the new one together.
		stack.execute(compoundCommand);
		// The mapping is read from the command only after execution, so it reflects what the stack
		// actually ran.
		return associationCommand.getMapping();
	}

	/**
	 * Update action's enable state according to given flow.
	 * 
	 * @param flow
	 */
	private void updateEnabledState(IDataMapperFlow flow) {
			// Enabled exactly when a flow is set; null disables the action.
			if (flow == null) {
				setEnabled(false);
			} else {
				setEnabled(true);
			}
	}

	/**
	 * Sets the flow for this action.
	 * 
	 * @param flow
	 */
	public void setDataMapperFlow(IDataMapperFlow flow) {
		// Public, so callers can set or clear the flow directly as well as through the bus event;
		// passing null disables the action.
		this.flow = flow;
		updateEnabledState(flow);
	}

	/**
	 * Returns the flow on which this action works.
	 * 
	 * @return the flow on which this action works.
	 */
	public IDataMapperFlow getDataMapperFlow() {
		return flow;
	}

}

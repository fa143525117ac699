/*
 * Adds a metadata rule to the selected association through a dialog and an undoable command. Two
 * event-bus listeners keep the shared state current. Selection events set or clear the current
 * mapping. Opening a flow stores that flow, installs a content provider for it, and enables the
 * action only when the input format supports trees. A caller hands in an absolute XPath through
 * setXPath before run. run makes that XPath relative to the metadata XPath of the mapping's input,
 * seeds the dialog with it and clears it. On OK it executes an add-rule command, wrapped with a
 * field assignment when the dialog names a target field.
 */
package com.garletia.mule.datamapper.ui.editor.rule.actions;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.association.commands.AssignRuleToFieldCommand;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IAssociationSelectionListener;
import com.garletia.mule.datamapper.ui.editor.event.IOpenDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.editor.rule.MetadataRuleEditorDialog;
import com.garletia.mule.datamapper.ui.editor.treeeditor.IXPathContextProvider;
import com.garletia.mule.datamapper.ui.editor.treeeditor.commands.AddMetadataRuleCommand;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMappingFormat;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IMetadataRule;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.mule.tooling.utils.eventbus.EventBus;

public class AddRuleAction extends Action implements IXPathAwareAction {
	private IMetadataAssociation currentMapping;
	private EventBus bus;
	private CommandStack stack;
	
	/**
	 * Absolute XPath handed in by setXPath; run reads it once and resets it to null, so each run
	 * needs a fresh call.
	 */
	private String xpath;
	private IXPathContextProvider contextProvider;
	private IDataMapperFlow flow;

	public AddRuleAction(EventBus bus, CommandStack stack) {
		super();
		this.bus = bus;
		this.stack = stack;
		init();
	}

	protected void init() {
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_ADD));
		// Tracks the selected association; unselection stores null rather than keeping the last
		// mapping.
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
		
		bus.registerListener(DataMapperEventTypes.ON_OPEN_DATAMAPPER_FLOW, new IOpenDataMapperFlowListener() {
			
			@Override
			public void onOpenDataMapperFlow(IDataMapperFlow flow) {
				setFlow(flow);
				IMappingFormat mappingFormat = flow.getInputMetadata().getFormat();
				// The input format of the opened flow decides availability: only a tree-capable
				// format enables the action, and any other format disables it again.
				boolean supportTreeFormat = mappingFormat.getFactory().createMappingFormatSupports().supportTreeFormat();
				if (supportTreeFormat ){
					setEnabled(true);
					// A new provider is built for each opened flow, so later dialogs browse the
					// input tree of the most recently opened flow.
					setContextProvider(new DataMapperFlowXPahtConentProvider(flow));
				} else {
					setEnabled(false);
				}				
			}
		});
		//disabled until a flow with a tree input format is opened
		setEnabled(false);
		
	
		setText("Add Rule");		
	}
	
	@Override
	public void run() {

		MetadataRuleEditorDialog dialog = new MetadataRuleEditorDialog(Display.getCurrent().getActiveShell(), getFlow(), getContextProvider(), getCurrentMapping(), bus);
		GraphMetadata input = getCurrentMapping().getInput();
		XPath metadataXPath = TreeMetadataUtils.getMetadataXPath(input);
		String targetXPath = xpath;
		// The dialog shows the path relative to the input metadata's own XPath rather than the
		// absolute path passed to setXPath.
		String relativeXpath = XPath.makeXPathRelatveTo(targetXPath, metadataXPath);
		dialog.setXpath(relativeXpath);
        // Cleared before the dialog opens, so the stored XPath is dropped even when the user
        // cancels.
        setXPath(null);
		
		int open = dialog.open();
		if (open==Window.OK){
			// The rule is built from the dialog's name, XPath and type; it reaches the model only
			// through the command that is executed below.
			IMetadataRule rule = getCurrentMapping().createRule(dialog.getName());
			rule.setXPath(dialog.getXpath());
			rule.setType(dialog.getFieldType());
			Command commandToExecute = new AddMetadataRuleCommand(rule, getCurrentMapping(), bus);
			
			if (dialog.getTargetField()!=null){
				// Wrapping both commands in one compound, under the add command's label, makes
				// rule creation and field assignment undo and redo as a single step.
				CompoundCommand compoundCommand = new CompoundCommand(commandToExecute.getLabel());
				compoundCommand.add(commandToExecute);
				compoundCommand.add(new AssignRuleToFieldCommand(bus, getCurrentMapping(), getCurrentMapping().getScriptAnalyzer(), rule, dialog.getTargetField()));
				commandToExecute = compoundCommand; 				
			} 
						
			// Running through the shared command stack, not directly, is what makes the addition
			// undoable.
			stack.execute(commandToExecute);
		}
		
		
	}
		
	

	@Override
	public void setXPath(String xpath) {
		this.xpath=xpath;
		
	}

	public void setCurrentMapping(IMetadataAssociation currentMapping) {
		this.currentMapping = currentMapping;
	}
	
	public IMetadataAssociation getCurrentMapping() {
		return currentMapping;
	}

	public void setContextProvider(IXPathContextProvider contextProvider) {
		this.contextProvider = contextProvider;
		
	}
	
	public IXPathContextProvider getContextProvider() {
		return contextProvider;
	}
	
	public void setFlow(IDataMapperFlow flow) {
		this.flow = flow;
	}
	
	public IDataMapperFlow getFlow() {
		return flow;
	}
	
	

}

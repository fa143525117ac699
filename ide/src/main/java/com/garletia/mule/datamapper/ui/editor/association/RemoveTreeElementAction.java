/*
 * Removes whatever is selected in a metadata tree. It walks the viewer's selection and dispatches
 * each node's value by type: some values become a command on the shared CommandStack, some an
 * action from the format's action factory, and input arguments an event on the bus. Plain fields
 * are collected and removed together in one action after the loop, and only when the format
 * supports editing metadata. A bus listener registered at construction tracks the selected
 * association. That association's script analyzer decides whether a rule or input argument is
 * still in use, and it is handed to the field removal action.
 */
package com.garletia.mule.datamapper.ui.editor.association;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.arguments.RemoveOutputArgumentCommand;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IAssociationSelectionListener;
import com.garletia.mule.datamapper.ui.editor.event.RemoveInputArgumentEvent;
import com.garletia.mule.datamapper.ui.editor.lookup.commands.RemoveLookupCommand;
import com.garletia.mule.datamapper.ui.editor.metadata.IMetadataAccesorSelector;
import com.garletia.mule.datamapper.ui.editor.metadata.IMetadataEditorActionFactory;
import com.garletia.mule.datamapper.ui.editor.metadata.MetadataTreeNode;
import com.garletia.mule.datamapper.ui.editor.treeeditor.commands.RemoveMetadataRuleCommand;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.ILookupTable;
import com.garletia.mule.datamapper.ui.graph.IMappingFormat;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IMetadataRule;
import com.garletia.mule.datamapper.ui.graph.MetadataType;
import com.garletia.mule.datamapper.ui.graph.OutputArgument;
import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.swt.widgets.Display;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.mule.tooling.utils.eventbus.EventBus;

/**
 * This triggers a set of commands in order to remove an element.
 */
public class RemoveTreeElementAction extends Action
{
	private EventBus bus;
	private CommandStack stack;
	private ITreeViewerProvider treeViewerProvider;
	private IMetadataAccesorSelector accessorSelector;
	private AbstractTreeMetadataEditor.DataMapperFlowProvider dataMapperFlowProvider;
	/**
	 * Last association reported by the selection-changed event; it is null before any selection
	 * and after an unselection.
	 */
	private IMetadataAssociation currentMapping;
	
	public RemoveTreeElementAction(EventBus bus, CommandStack stack, 
			ITreeViewerProvider iTreeViewerProvider, 
			AbstractTreeMetadataEditor.DataMapperFlowProvider dataMapperFlowProvider,
			IMetadataAccesorSelector accessorSelector)
	{
		super("Remove Selected Field");
		this.bus = bus;
		this.stack = stack;
		this.treeViewerProvider = iTreeViewerProvider;
		this.dataMapperFlowProvider = dataMapperFlowProvider;
		this.accessorSelector = accessorSelector;
		this.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
		// Registering here means currentMapping follows association selection from construction
		// onward.
		registerListeners(bus);
	}

	private void registerListeners(EventBus bus) 
	{
		bus.registerListener(DataMapperEventTypes.ON_ASSOCIATION_SELECTION_CHANGED, new IAssociationSelectionListener(){

			public void onAssociationSelected(IMetadataAssociation mapping) 
			{
				setCurrentMapping(mapping);
			}

			public void onAssociationUnselected(
					IMetadataAssociation mapping) 
			{
				setCurrentMapping(null);
				
			}
		});
	}

	@Override
	public void run() 
	{
		IStructuredSelection selection = (IStructuredSelection) treeViewerProvider.getTreeViewer().getSelection();
		if (!selection.isEmpty())
		{
			final List<FieldMetadata> fieldsToRemove = new ArrayList<FieldMetadata>();
	        // Each selected element is assumed to be a MetadataTreeNode; any other element type
	        // would fail with a ClassCastException when next() assigns it.
	        Iterator<MetadataTreeNode> it = selection.iterator(); 

		    IDataMapperFlow dataMapperFlow = dataMapperFlowProvider.getDataMapperFlow();
	    	// The format and its action factory are resolved once per run and shared by the graph
	    	// removals inside the loop and the field removal after it.
	    	IMappingFormat format = accessorSelector.getMetadataAccesor(dataMapperFlow).getFormat();
	    	IMetadataEditorActionFactory actionFactory = 
	    			format.getFactory().createMetadataEditorActionFactory();
		    while (it.hasNext())
	        {
	        	MetadataTreeNode next = it.next();
	        	
	        	Object field = next.getValue();
	        	// The first matching type wins; a GraphMetadata that is a root node skips the
	        	// graph branch and is only removed if it also matches a later type.
	        	if (field instanceof FieldMetadata)
	        	{
	        		// Fields are not removed one by one but gathered so a single remove-field
	        		// action handles them all.
	        		fieldsToRemove.add((FieldMetadata) field);
	        	}
	        	else if (field instanceof GraphMetadata && !TreeMetadataUtils.isRootNode((GraphMetadata) field))
	        	{
	        		removeGraph((GraphMetadata) field, actionFactory);
	        	}
	        	else if (field instanceof ILookupTable)
	        	{
	        		removeLookupTable((ILookupTable) field);
	        	}
	        	else if (field instanceof IMetadataRule)
	        	{
	        		removeMetadataRule((IMetadataRule) field);
	        	}
	        	else if (field instanceof OutputArgument)
	        	{
	        		removeOutputArgument((OutputArgument) field);
	        	}
	        	else if (field instanceof InputArgument)
	        	{
	        		removeInputArgument((InputArgument) field);
	        	}
	        }
		    
		    // For example, selecting two fields and a lookup table removes the table inside the
		    // loop through a command, then both fields here in one action.
		    if (!fieldsToRemove.isEmpty())
		    {
		    	Action rcmd = actionFactory.createRemoveFieldAction(bus, stack, fieldsToRemove, dataMapperFlow, currentMapping);
		    	// The action is created regardless, but it only runs when the format reports
		    	// support for editing metadata; otherwise the fields stay.
		    	if (format.getFactory().createMappingFormatSupports().supportEditMetadata())
		    	{
		    		rcmd.run();
		    	}
		    }
	        	
	        	
		}
		else
		{
			// Display.getCurrent() is only non-null on the UI thread, so this expects run() to be
			// called from it.
			MessageDialog.openWarning(Display.getCurrent().getActiveShell(),
				      "Selection is empty", "Please select a Tree Field before.");
		}
	}

	/**
	 * When no association is selected there is no script to check, so the argument is removed.
	 */
	private void removeInputArgument(InputArgument field) 
	{
		// Usage is checked by the argument's name against the script of the selected association.
		if (this.currentMapping == null || !this.currentMapping.getScriptAnalyzer().isInputArgumentUsed(field.getName()))
		{
			// Removal is requested through a bus event rather than executed on the command stack
			// here.
			bus.fireEvent(new RemoveInputArgumentEvent(field));
		}
		else
		{
			MessageDialog.openError(Display.getCurrent().getActiveShell(),
				      "Cannot remove Input Argument", "Input Argument cannot be removed as is being used. " +
				      		"Remove all reference of this Input Argument and try again.");
		}
	}

	private void removeMetadataRule(IMetadataRule field) 
	{
		// The rule is checked against the selected association's script, and the same association
		// is handed to the removal command.
		if (!this.currentMapping.getScriptAnalyzer().isRuleUsed(field))
		{
			stack.execute(new RemoveMetadataRuleCommand(field, currentMapping, bus));
		}
		else
		{
			MessageDialog.openError(Display.getCurrent().getActiveShell(),
				      "Cannot remove rule", "Rule can not be removed as is being used. " +
				      		"Remove all reference of this rule and try again.");
		}
	}

	private void removeOutputArgument(OutputArgument outputArgument) 
	{
		// Executing through the CommandStack puts the removal in the stack's undo history.
		stack.execute(new RemoveOutputArgumentCommand(dataMapperFlowProvider.getDataMapperFlow().getOutputArgumentAccessor(), outputArgument, bus));
		
	}

	private void removeLookupTable(ILookupTable field) 
	{
		stack.execute(new RemoveLookupCommand(dataMapperFlowProvider.getDataMapperFlow(), field, bus));
		
	}

	private void removeGraph(GraphMetadata field, IMetadataEditorActionFactory actionFactory) 
	{
		// The last argument is true only when this tree's selector is for Input metadata, telling
		// the factory which side the graph belongs to.
		Action removeGraphAction = actionFactory.createRemoveMetadataAction(bus, stack, field, dataMapperFlowProvider.getDataMapperFlow(), accessorSelector.getMetadataType().equals(MetadataType.Input));
		// Each non-root graph is removed immediately while the selection is still being iterated,
		// before any field removal.
		removeGraphAction.run();
	}


	private void setCurrentMapping(IMetadataAssociation mapping) {
		this.currentMapping = mapping;
		
	}

}

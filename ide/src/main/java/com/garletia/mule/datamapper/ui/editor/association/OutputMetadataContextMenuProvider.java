/*
 * Fills the context menu of the output metadata tree with actions chosen by the type of the first
 * selected node. It learns the open flow and the selected association from the bus. The flow's
 * output format picks the factory that builds most of the actions, and the association is handed
 * to the clear and remove field actions. A flow must have been opened before the menu is shown,
 * because menuAboutToShow dereferences it. Every action shares the same command stack and bus.
 */
package com.garletia.mule.datamapper.ui.editor.association;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.arguments.AddOutputArgumentAction;
import com.garletia.mule.datamapper.ui.arguments.EditOutputArgumentAction;
import com.garletia.mule.datamapper.ui.arguments.RemoveOutputArgumentAction;
import com.garletia.mule.datamapper.ui.editor.association.actions.ClearAssignmentAction;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IAssociationSelectionListener;
import com.garletia.mule.datamapper.ui.editor.event.IOpenDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.editor.metadata.IMetadataEditorActionFactory;
import com.garletia.mule.datamapper.ui.editor.metadata.action.ChangeImplementationTypeForListOfXmlElementAction;
import com.garletia.mule.datamapper.ui.editor.metadata.action.MoveMetadataFieldDownAction;
import com.garletia.mule.datamapper.ui.editor.metadata.action.MoveMetadataFieldUpAction;
import com.garletia.mule.datamapper.ui.editor.rule.actions.DataMapperFlowXPahtConentProvider;
import com.garletia.mule.datamapper.ui.editor.treeeditor.IXPathContextProvider;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMappingFormat;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IOutputArgumentsAccessor;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;
import com.garletia.mule.datamapper.ui.graph.MetadataType;
import com.garletia.mule.datamapper.ui.graph.OutputArgument;
import com.garletia.mule.datamapper.ui.graph.RuntimeFeaturesSupports;
import com.garletia.mule.datamapper.ui.graph.impl.MetadataXPathElement;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.jface.viewers.TreeViewer;
import org.mule.tooling.utils.eventbus.EventBus;

public class OutputMetadataContextMenuProvider implements IMenuListener {

 

	private EventBus bus;
	private CommandStack stack;
	private IXPathContextProvider contextProvider;
	private TreeViewer treeviewer;
	private IMetadataAssociation currentMapping;
	private IDataMapperFlow flow;
	
	public OutputMetadataContextMenuProvider(EventBus bus, CommandStack stack, TreeViewer treeviewer) {
		this.bus=bus;
		this.stack=stack;
		setTreeviewer(treeviewer);
		// Each opened flow replaces the stored flow, and a new XPath context provider is built
		// from it.
		bus.registerListener(DataMapperEventTypes.ON_OPEN_DATAMAPPER_FLOW,new IOpenDataMapperFlowListener(){

			@Override
			public void onOpenDataMapperFlow(IDataMapperFlow flow) {
				setFlow(flow);
				setContextProvider(new DataMapperFlowXPahtConentProvider(flow));
			}
			
		});
		bus.registerListener(DataMapperEventTypes.ON_ASSOCIATION_SELECTION_CHANGED,new IAssociationSelectionListener(){
			@Override
			public void onAssociationSelected(IMetadataAssociation mapping) {
				setCurrentMapping(mapping);
			}

			@Override
			public void onAssociationUnselected(IMetadataAssociation mapping) {
				// Unselection stores null, and that null then reaches the clear and remove field
				// actions.
				setCurrentMapping(null); 
			}
		});
	}

    @Override
    public void menuAboutToShow(IMenuManager manager) {
		// An empty selection adds no actions.
		if (getTreeviewer().getSelection().isEmpty()) {
			return;
		}
		
		if (getTreeviewer().getSelection() instanceof IStructuredSelection) {
			IStructuredSelection selection = (IStructuredSelection) getTreeviewer().getSelection();
			// Only the first selected element picks the branch below, and every tree item is
			// expected to be a TreeNode wrapping a model value.
			TreeNode treeNode = (TreeNode) selection.getFirstElement();
			Object selectedModel = treeNode.getValue();
			
			IMappingFormat outputformat=flow.getOutputMetadata().getFormat();
			// The action factory depends on the output format, so each format supplies its own
			// add, remove and edit actions. A factory may return null for an action it does not
			// offer, which is why those results are checked before adding.
			IMetadataEditorActionFactory actionFactory = outputformat.getFactory().createMetadataEditorActionFactory();
 
			
			if(selectedModel instanceof GraphMetadata) {
				GraphMetadata metadata = (GraphMetadata) selectedModel;
				Action addField=actionFactory.createAddFieldAction(bus, stack, false, TreeMetadataUtils.getMetadataXPath(metadata), metadata , getFlow());
				if (addField!=null){
					manager.add(addField);
				}
				// The root node gets no remove action.
				if (!TreeMetadataUtils.isRootNode(metadata)) {
					Action removeElement=actionFactory.createRemoveMetadataAction(bus, stack, metadata, flow, false); 
					if (removeElement!=null){
						manager.add(removeElement);
					}	
				}
				
				// The implementation type change action is offered only when the output format is
				// XML.
				if (flow.getOutputMetadata().getFormat()==MappingFormat.XML){
					manager.add(new ChangeImplementationTypeForListOfXmlElementAction(stack, bus, flow, MetadataType.Output,  flow.getOutputMetadata(), metadata));
				}
				
				
			}
			else if(selectedModel instanceof MetadataXPathElement) {
				MetadataXPathElement xpathElement=(MetadataXPathElement) selectedModel;
				Action addField=actionFactory.createAddFieldAction(bus, stack, false, xpathElement.getXpath(), xpathElement.getParentMetadata() , getFlow());
				manager.add(addField);
			}
			else if(selectedModel instanceof IOutputArgumentsAccessor) {
				// Adding output arguments is offered only when the runtime features of this flow
				// support them.
				if (new RuntimeFeaturesSupports(flow).getSupportOutputArguments()){
					IOutputArgumentsAccessor outputArgumentsAccessor = (IOutputArgumentsAccessor) selectedModel;
					manager.add(new AddOutputArgumentAction(stack, bus, outputArgumentsAccessor));
				}
			}
			else if(selectedModel instanceof OutputArgument) {
				OutputArgument outputArgumentsAccessor = (OutputArgument) selectedModel;
				// Both actions work on the flow's own output argument accessor, alongside the
				// selected argument.
				manager.add(new RemoveOutputArgumentAction(stack, bus, flow.getOutputArgumentAccessor(), outputArgumentsAccessor));
				manager.add(new EditOutputArgumentAction(stack, bus, flow.getOutputArgumentAccessor(), outputArgumentsAccessor));
			} else if (selectedModel instanceof FieldMetadata) {
					FieldMetadata field = (FieldMetadata) selectedModel;
					 
					Action editAction = actionFactory.createEditFieldAction(bus, stack, field);
 
					
					// The provider looks up the tree viewer on each call, so the action sees a
					// viewer replaced later through setTreeviewer.
					ClearAssignmentAction clearAssignmentAction=new ClearAssignmentAction(new ITreeViewerProvider() {
						
						@Override
						public TreeViewer getTreeViewer() {
							return OutputMetadataContextMenuProvider.this.getTreeviewer();
						}
					}, stack, bus);
					// The association is read when the menu opens, so the action uses whatever was
					// selected at that moment, or null if nothing was.
					clearAssignmentAction.setAssociation(getCurrentMapping());
					
					
					// Removal covers every selected FieldMetadata node, not only the first.
					// Example: selecting two fields and one graph node with a field first builds a
					// list of two fields; if the graph node is first, the GraphMetadata branch
					// runs instead.
					Object[] selectedElements=selection.toArray();
					List<FieldMetadata> fieldsToRemove=new ArrayList<FieldMetadata>();
					for (Object object:selectedElements){
						TreeNode node=(TreeNode)object;
						if (node.getValue() instanceof FieldMetadata){
							fieldsToRemove.add((FieldMetadata)node.getValue());
						}
					}
					
					// The menu order is remove, edit, clear assignment, move up, move down, with
					// the first two added only when the factory supplied them.
					Action createRemoveFieldAction = actionFactory.createRemoveFieldAction(bus, stack,fieldsToRemove, flow, getCurrentMapping());
					if (createRemoveFieldAction!=null){
						manager.add(createRemoveFieldAction);
					}

					if (editAction!=null){
						manager.add(editAction);
					}

					
					manager.add(clearAssignmentAction);
					manager.add(new MoveMetadataFieldUpAction(field, bus, stack));
					manager.add(new MoveMetadataFieldDownAction(field, bus, stack));

			}
		}
    }

	public void setContextProvider(IXPathContextProvider contextProvider) {
		this.contextProvider = contextProvider;
	}

	public IXPathContextProvider getContextProvider() {
		return contextProvider;
	}

	public void setCurrentMapping(IMetadataAssociation currentMapping) {
		this.currentMapping = currentMapping;
	}

	public IMetadataAssociation getCurrentMapping() {
		return currentMapping;
	}

	public void setTreeviewer(TreeViewer treeviewer) {
		this.treeviewer = treeviewer;
	}

	public TreeViewer getTreeviewer() {
		return treeviewer;
	}

	public void setFlow(IDataMapperFlow flow) {
		this.flow = flow;
	}

	public IDataMapperFlow getFlow() {
		return flow;
	}
}

/*
 * Builds the right-click menu for the input metadata tree of the data mapper editor. The
 * constructor registers four event-bus listeners that cache the open flow, an XPath context
 * provider for that flow, the selected association, the input-arguments accessor and the Mule flow
 * provider. Each time the menu is about to show, the value of the first selected tree node picks
 * which actions are added. Those actions share the cached state, the event bus and the command
 * stack. Format-specific actions come from factories supplied by the input metadata's mapping
 * format.
 */
package com.garletia.mule.datamapper.ui.editor.association;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.ISelectionProvider;
import com.garletia.mule.datamapper.ui.arguments.AddInputArgumentAction;
import com.garletia.mule.datamapper.ui.arguments.EditInputArgumentAction;
import com.garletia.mule.datamapper.ui.arguments.RemoveInputArgumentAction;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IAssociationSelectionListener;
import com.garletia.mule.datamapper.ui.editor.event.IInputArgumentListener;
import com.garletia.mule.datamapper.ui.editor.event.IMuleFlowProviderListener;
import com.garletia.mule.datamapper.ui.editor.event.IOpenDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.editor.lookup.actions.AddCSVLookupTableAction;
import com.garletia.mule.datamapper.ui.editor.lookup.actions.AddDBLookupTableAction;
import com.garletia.mule.datamapper.ui.editor.lookup.actions.AddFlowRefLookupTableAction;
import com.garletia.mule.datamapper.ui.editor.lookup.actions.AddUserDefinedLookupTableAction;
import com.garletia.mule.datamapper.ui.editor.lookup.actions.EditLookupTableAction;
import com.garletia.mule.datamapper.ui.editor.lookup.actions.RemoveLookupTableAction;
import com.garletia.mule.datamapper.ui.editor.metadata.IMetadataEditorActionFactory;
import com.garletia.mule.datamapper.ui.editor.metadata.LookupTablesAccessor;
import com.garletia.mule.datamapper.ui.editor.metadata.MetadataTreeNode;
import com.garletia.mule.datamapper.ui.editor.metadata.action.ChangeImplementationTypeForListOfXmlElementAction;
import com.garletia.mule.datamapper.ui.editor.metadata.action.ChangeImplementationTypeForXmlElementAction;
import com.garletia.mule.datamapper.ui.editor.metadata.action.MoveMetadataFieldDownAction;
import com.garletia.mule.datamapper.ui.editor.metadata.action.MoveMetadataFieldUpAction;
import com.garletia.mule.datamapper.ui.editor.rule.actions.AddRuleAction;
import com.garletia.mule.datamapper.ui.editor.rule.actions.DataMapperFlowXPahtConentProvider;
import com.garletia.mule.datamapper.ui.editor.rule.actions.EditRuleAction;
import com.garletia.mule.datamapper.ui.editor.rule.actions.RemoveRuleAction;
import com.garletia.mule.datamapper.ui.editor.treeeditor.IXPathContextProvider;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IInputArgumentsAccessor;
import com.garletia.mule.datamapper.ui.graph.ILookupTable;
import com.garletia.mule.datamapper.ui.graph.IMappingFormat;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatSupports;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IMetadataRule;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;
import com.garletia.mule.datamapper.ui.graph.MetadataType;
import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;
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
import org.mule.tooling.messageflow.util.IMuleFlowProvider;
import org.mule.tooling.utils.eventbus.EventBus;

public class InputMetadataContextMenuProvider implements IMenuListener {
	private EventBus bus;
	private CommandStack stack;
	private IXPathContextProvider contextProvider;
	private TreeViewer treeviewer;
	private IMetadataAssociation currentMapping;
	private IDataMapperFlow flow;
	private IInputArgumentsAccessor inputArgumentAccessor;
	private IMuleFlowProvider muleFlowProvider;

	/**
	 * Every field except the bus, stack and viewer stays null until its event arrives, so the menu
	 * only reflects state published on the bus after construction.
	 */
	public InputMetadataContextMenuProvider(EventBus bus, CommandStack stack,
			TreeViewer treeviewer) {
		this.bus = bus;
		this.stack = stack;
		setTreeviewer(treeviewer);

		// Opening a flow replaces both the flow and its XPath context provider together, so rule
		// actions built afterwards resolve expressions against the flow now open.
		bus.registerListener(DataMapperEventTypes.ON_OPEN_DATAMAPPER_FLOW,
				new IOpenDataMapperFlowListener() {
					public void onOpenDataMapperFlow(IDataMapperFlow flow) {
						setFlow(flow);
						setContextProvider(new DataMapperFlowXPahtConentProvider(
								flow));
					}
				});

		// Unselecting an association clears the cached mapping, so actions created while nothing
		// is selected receive a null current mapping.
		bus.registerListener(
				DataMapperEventTypes.ON_ASSOCIATION_SELECTION_CHANGED,
				new IAssociationSelectionListener() {
					public void onAssociationSelected(
							IMetadataAssociation mapping) {
						setCurrentMapping(mapping);
					}

					public void onAssociationUnselected(
							IMetadataAssociation mapping) {
						setCurrentMapping(null);
					}
				});

		bus.registerListener(
				DataMapperEventTypes.ON_INPUT_ARGUMENTS_LOADED,
				new IInputArgumentListener() {
					public void onInputArgumentLoaded(
							IInputArgumentsAccessor inputArgument) {
						setInputArgumentAccessor(inputArgument);
					}
				});
		
		bus.registerListener(
				DataMapperEventTypes.ON_MULE_FLOW_PROVIDER_LOADED,
				new IMuleFlowProviderListener() {
					public void onMuleFlowProviderLoaded(
							IMuleFlowProvider muleFlowProvider) {
						setMuleFlowProvider(muleFlowProvider);
					}
				});
	}

	/**
	 * Only adds actions to the given manager, and adds nothing when the selection is empty; the
	 * actions are rebuilt from the cached state on every showing.
	 */
	public void menuAboutToShow(IMenuManager manager) {
		if (getTreeviewer().getSelection().isEmpty()) {
			return;
		}
		// The action factory and the format supports object are created anew on each showing from
		// the input format of the currently open flow.
		final IMappingFormat inputFormat = getFlow().getInputMetadata()
				.getFormat();
		IMetadataEditorActionFactory actionFactory = inputFormat.getFactory()
				.createMetadataEditorActionFactory();
		IMappingFormatSupports mappingSupports = inputFormat.getFactory()
				.createMappingFormatSupports();

		if (getTreeviewer().getSelection() instanceof IStructuredSelection) {
			IStructuredSelection selection = (IStructuredSelection) getTreeviewer()
					.getSelection();
			// Only the first selected node decides the branch below; the rest of the selection is
			// read only in the field branch.
			TreeNode treeNode = (TreeNode) selection.getFirstElement();
			final Object selectedModel = treeNode.getValue();

			// The cast to a rule is deferred until an action asks for the selection; only the rule
			// branch passes this provider on, so other model types never reach the cast.
			ISelectionProvider<IMetadataRule> selectionProvider = new ISelectionProvider<IMetadataRule>() {
				public IMetadataRule getSelection() {
					return (IMetadataRule) selectedModel;
				}
			};

			// The branches are tested in order and the first match wins, so a model object of
			// several of these types gets only the actions of the earliest matching branch.
			if (selectedModel instanceof IInputArgumentsAccessor) {
				// Adding an argument acts on the accessor received from the bus, not on the
				// selected object, which only serves to choose this branch.
				AddInputArgumentAction action = new AddInputArgumentAction(bus);
				action.setInputArgumentAccessor(getInputArgumentAccessor());
				action.setEnabled(true);
				manager.add(action);
			} else if (selectedModel instanceof InputArgument) {
				// Removing an argument also receives the current mapping, which is null when no
				// association is selected.
				manager.add(new RemoveInputArgumentAction(bus,
						(InputArgument) selectedModel, getCurrentMapping()));
				manager.add(new EditInputArgumentAction(bus,
						(InputArgument) selectedModel));
			} else if (selectedModel instanceof IMetadataRule) {
				EditRuleAction editRuleAction = new EditRuleAction(bus, stack,
						getContextProvider(), selectionProvider);
				editRuleAction.setFlow(getFlow());
				editRuleAction.setCurrentMapping(getCurrentMapping());

				RemoveRuleAction removeRuleAction = new RemoveRuleAction(bus,
						stack, selectionProvider);
				removeRuleAction.setCurrentMapping(getCurrentMapping());

				manager.add(editRuleAction);
				manager.add(removeRuleAction);

			} else if (selectedModel instanceof IMetadataAssociation) {
				AddRuleAction addRuleAction = new AddRuleAction(bus, stack);
				addRuleAction.setContextProvider(getContextProvider());
				addRuleAction.setCurrentMapping(getCurrentMapping());
				addRuleAction.setEnabled(true);
				addRuleAction.setFlow(getFlow());
				manager.add(addRuleAction);
			} else if (selectedModel instanceof MetadataXPathElement) {

				MetadataXPathElement xpathElement = (MetadataXPathElement) selectedModel;
				// A rule can be created from an element only when the format supports tree
				// structures; its XPath comes from the tree node, which this branch casts to a
				// metadata tree node.
				if (mappingSupports.supportTreeFormat()) {
					AddRuleAction addRuleAction = new AddRuleAction(bus, stack);
					addRuleAction.setText("Create Rule based on this element");
					addRuleAction.setXPath(((MetadataTreeNode) treeNode)
							.getXpath().getExpression());
					addRuleAction.setContextProvider(getContextProvider());
					addRuleAction.setFlow(getFlow());
					addRuleAction.setCurrentMapping(getCurrentMapping());
					addRuleAction.setEnabled(true);
					manager.add(addRuleAction);
				}

				// The factory may return null when the format offers no add-field action, and a
				// null action is skipped rather than added.
				Action addField = actionFactory.createAddFieldAction(bus, stack,
						true, xpathElement.getXpath(),
						xpathElement.getParentMetadata(), getFlow());
				if (addField != null) {
					manager.add(addField);
				}
				// Changing the implementation type is offered only for XML input and only when the
				// element has a type.
				if (inputFormat == MappingFormat.XML
						&& xpathElement.getType() != null) {
					manager.add(new ChangeImplementationTypeForXmlElementAction(
							stack, bus, flow, MetadataType.Input, flow
									.getInputMetadata(), xpathElement
									.getParentMetadata(), xpathElement));
				}
			} else if (selectedModel instanceof GraphMetadata) {

				// Same rule-creation entry as for XPath elements, here for a whole metadata graph
				// node.
				if (mappingSupports.supportTreeFormat()) {
					AddRuleAction addRuleAction = new AddRuleAction(bus, stack);
					addRuleAction.setText("Create Rule based on this element");
					addRuleAction.setXPath(((MetadataTreeNode) treeNode)
							.getXpath().getExpression());
					addRuleAction.setContextProvider(getContextProvider());
					addRuleAction.setFlow(getFlow());
					addRuleAction.setCurrentMapping(getCurrentMapping());
					addRuleAction.setEnabled(true);
					manager.add(addRuleAction);
				}

				GraphMetadata metadata = (GraphMetadata) selectedModel;

				// New fields are added under the XPath computed for this graph, with the graph
				// itself as parent.
				Action addField = actionFactory
						.createAddFieldAction(bus, stack, true,
								TreeMetadataUtils
										.getMetadataXPath((metadata)),
								metadata, getFlow());
				if (addField != null) {
					manager.add(addField);
				}

				// The root graph never gets a remove action; any other graph gets one if the
				// factory supplies it.
				if (!TreeMetadataUtils.isRootNode(metadata)) {
					Action removeElement = actionFactory
							.createRemoveMetadataAction(bus, stack, metadata,
									flow, true);
					if (removeElement != null) {
						manager.add(removeElement);
					}
				}

				if (inputFormat == MappingFormat.XML) {
					// For XML input every graph node also offers changing the implementation type
					// of the list of elements.
					manager.add(new ChangeImplementationTypeForListOfXmlElementAction(
							stack, bus, flow, MetadataType.Input, flow
									.getInputMetadata(), metadata));
				}

			} else if (selectedModel instanceof FieldMetadata) {
				FieldMetadata field = (FieldMetadata) selectedModel;

				// Removal covers every selected field: with two fields and one graph node
				// selected, the remove action gets the two fields and the graph node is ignored.
				Object[] selectedElements = selection.toArray();
				List<FieldMetadata> fieldsToRemove = new ArrayList<FieldMetadata>();
				for (Object object : selectedElements) {
					TreeNode node = (TreeNode) object;
					if (node.getValue() instanceof FieldMetadata) {
						fieldsToRemove.add((FieldMetadata) node.getValue());
					}
				}
				Action createRemoveFieldAction = actionFactory
						.createRemoveFieldAction(bus, stack, fieldsToRemove,
								flow, getCurrentMapping());
				if (createRemoveFieldAction != null) {
					manager.add(createRemoveFieldAction);
				}

				// Editing, and moving below, act on the first selected field only, even when
				// several are selected for removal.
				Action editAction = actionFactory.createEditFieldAction(bus,
						stack, field);
				if (editAction != null) {
					manager.add(editAction);
				}

				manager.add(new MoveMetadataFieldUpAction(field, bus, stack));
				manager.add(new MoveMetadataFieldDownAction(field, bus, stack));

			} else if (selectedModel instanceof LookupTablesAccessor) {

				// The lookup tables node offers four kinds of new table; only the flow-reference
				// kind needs the Mule flow provider received from the bus.
				manager.add(new AddUserDefinedLookupTableAction(getFlow(),
						stack, bus));
				manager.add(new AddCSVLookupTableAction(getFlow(), stack, bus));
				manager.add(new AddDBLookupTableAction(getFlow(), stack, bus));
				manager.add(new AddFlowRefLookupTableAction(getFlow(), stack,
						bus, getMuleFlowProvider()));

			} else if (selectedModel instanceof ILookupTable) {

				// Editing a lookup table also receives the Mule flow provider, which stays null
				// until its loaded event has arrived.
				manager.add(new EditLookupTableAction(
						(ILookupTable) selectedModel,
						getFlow(), getMuleFlowProvider(), stack, bus));
				manager.add(new RemoveLookupTableAction(
						(ILookupTable) selectedModel,
						getFlow(), stack, bus));

			}
		}

	}

	/**
	 * The accessors below hold the state filled in by the bus listeners and read back when the
	 * menu is built.
	 */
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

	public void setInputArgumentAccessor(
			IInputArgumentsAccessor inputArgumentAccessor) {
		this.inputArgumentAccessor = inputArgumentAccessor;
	}

	public IInputArgumentsAccessor getInputArgumentAccessor() {
		return inputArgumentAccessor;
	}

	public void setMuleFlowProvider(IMuleFlowProvider muleFlowProvider) {
		this.muleFlowProvider = muleFlowProvider;
	}

	public IMuleFlowProvider getMuleFlowProvider() {
		return muleFlowProvider;
	}
}

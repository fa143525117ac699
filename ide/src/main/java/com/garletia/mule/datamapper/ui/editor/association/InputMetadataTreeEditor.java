/*
 * Builds the input-side metadata tree editor on top of the shared tree editor base and fills in
 * the input-specific parts. These are the accessor for the flow's input metadata, the label
 * provider, filter, open listener, context menu and toolbar actions. Construction registers a
 * listener that drops a removed input argument from the tree, and it adds double-click and drag
 * support. registerServices creates and starts the helper services that share this tree viewer and
 * the event bus, including used-field highlighting. Most actions are given the bus and command
 * stack from the base class.
 */
package com.garletia.mule.datamapper.ui.editor.association;

import com.garletia.mule.datamapper.ui.arguments.AddInputArgumentAction;
import com.garletia.mule.datamapper.ui.editor.association.listeners.TreeAssociationDragSource;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IRemoveInputArgumentListener;
import com.garletia.mule.datamapper.ui.editor.lookup.actions.AddCSVLookupTableAction;
import com.garletia.mule.datamapper.ui.editor.lookup.actions.AddDBLookupTableAction;
import com.garletia.mule.datamapper.ui.editor.lookup.actions.AddFlowRefLookupTableAction;
import com.garletia.mule.datamapper.ui.editor.lookup.actions.AddUserDefinedLookupTableAction;
import com.garletia.mule.datamapper.ui.editor.metadata.AddMetadataFieldAction;
import com.garletia.mule.datamapper.ui.editor.metadata.CreateMetadataFromExampleAction;
import com.garletia.mule.datamapper.ui.editor.metadata.CreateMetadataFromOppositeAction;
import com.garletia.mule.datamapper.ui.editor.metadata.CreateMetadataFromReloadAction;
import com.garletia.mule.datamapper.ui.editor.metadata.IMetadataAccesorSelector;
import com.garletia.mule.datamapper.ui.editor.metadata.InputMetadataAccessorSelector;
import com.garletia.mule.datamapper.ui.editor.metadata.InputMetadataLabelProvider;
import com.garletia.mule.datamapper.ui.editor.metadata.MetadataLabelProvider;
import com.garletia.mule.datamapper.ui.editor.metadata.MetadataTreeNode;
import com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataFilter;
import com.garletia.mule.datamapper.ui.editor.properties.actions.EditInputPropertiesAction;
import com.garletia.mule.datamapper.ui.editor.rule.actions.AddRuleAction;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;
import com.garletia.mule.datamapper.ui.utils.DataMapperImages;
import com.garletia.mule.datamapper.ui.widget.DropdownAction;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.mule.tooling.utils.eventbus.EventBus;

public class InputMetadataTreeEditor extends AbstractTreeMetadataEditor {
	
	public InputMetadataTreeEditor(Composite parent,
			int style, EventBus bus, CommandStack stack) {
		super(parent, style, bus, stack);
		registeListeners(bus);
	}

	protected void registeListeners(EventBus bus) {
		bus.registerListener(DataMapperEventTypes.ON_INPUT_ARGUMENT_REMOVED, new IRemoveInputArgumentListener() {
			@Override
			public void removeInputArgument(InputArgument inputArgument) {
				// The viewer finds the item to remove by element equality, so this fresh node must
				// compare equal to the node shown for the argument.
				getTreeViewer().remove(new MetadataTreeNode(inputArgument));
			}
		});
		
		addDoubleClickListener();
		registerDragListener();
		
	}

	@Override
	protected IMetadataAccessor<IMappingFormatProperties> getMetadataAccessor() {
		// Points the shared editor at the flow's input metadata.
		return getDmFlow().getInputMetadata();
	}

	protected void registerDragListener() {
		// Drags from the input tree may copy or move. LocalSelectionTransfer carries the viewer's
		// selection within the same process rather than as serialized data.
		int operations = DND.DROP_COPY | DND.DROP_MOVE;
		Transfer[] transfers = new Transfer[] { LocalSelectionTransfer.getTransfer() };
		TreeAssociationDragSource dragListener = new TreeAssociationDragSource(getTreeViewer());
		getTreeViewer().addDragSupport(operations, transfers, dragListener);
	}

	/* (non-Javadoc)
	 * @see com.garletia.mule.datamapper.ui.editor.association.AbstractTreeMetadataEditor#registerServices()
	 */
	@Override
	protected void registerServices() {
		//Register node provider
		new InputMetadataTreeNodeProvider(getBus(), getTreeViewer());
		// Each service is started on the same bus; the highlight service changes this viewer's
		// selection when a target field or output argument is selected.
		new InputMetadataFieldRefactorService(getStack()).start(getBus());
		new InputMetadataHighlightUsedFieldsService(getTreeViewer()).start(getBus());
		new RefreshLabelPreviewExecutedService(getTreeViewer()).start(getBus());
	}

	@Override
	protected InputMetadataOpenListener createOpenListener() {
		return new InputMetadataOpenListener(getBus(), getStack());
	}

	@Override
	protected IMenuListener createContextMenuProvider() {
		return new InputMetadataContextMenuProvider(getBus(), getStack(), getTreeViewer());
	}

	/* (non-Javadoc)
	 * @see com.garletia.mule.datamapper.ui.editor.association.AbstractTreeMetadataEditor#addAditionalActions(org.eclipse.jface.action.ToolBarManager)
	 */
	@Override
	protected void addAditionalActions(ToolBarManager manager) {
		// The Add dropdown groups seven creation actions: a metadata field, a rule, an input
		// argument, and four kinds of lookup table (user defined, flow reference, CSV and
		// database).
		final DropdownAction addAction = createWizardAction(PlatformUI.getWorkbench().getSharedImages()
				.getImageDescriptor(ISharedImages.IMG_OBJ_ADD), "Add");
		// The anonymous provider calls back into this editor each time, so the action gets the
		// viewer at the moment it asks for it.
		addAction.addAction(new AddMetadataFieldAction(getBus(), getStack(), new InputMetadataAccessorSelector(), new ITreeViewerProvider() {
			@Override
			public TreeViewer getTreeViewer() {
				return InputMetadataTreeEditor.this.getTreeViewer();
			}
		}));
		addAction.addAction(new AddRuleAction(getBus(),getStack()));
		addAction.addAction(new AddInputArgumentAction(getBus()));
		addAction.addAction(new AddUserDefinedLookupTableAction(getStack(), getBus()));
		addAction.addAction(new AddFlowRefLookupTableAction(getStack(), getBus()));
		addAction.addAction(new AddCSVLookupTableAction(getStack(), getBus()));
		addAction.addAction(new AddDBLookupTableAction(getStack(), getBus()));
		
		manager.add(addAction);

		
		// Removal is its own toolbar button beside the Add dropdown. It is given the input
		// accessor selector so that it acts on input metadata.
		manager.add(new RemoveTreeElementAction(getBus(), getStack(), new TreeViewerProvider(), new DataMapperFlowProvider(), new InputMetadataAccessorSelector()));
	}
	@Override
	protected void addEditPropertiesAction(ToolBarManager manager) {
		EditInputPropertiesAction editPropertiesAction = new EditInputPropertiesAction(getStack(), getBus());
		
		manager.add(editPropertiesAction);
	}
	@Override
	protected void addCreationActions(ToolBarManager manager) {
		// Infer Metadata offers three ways to derive the input structure: reload, an example, or
		// the opposite side. All three share one input accessor selector.
		final DropdownAction wizardAction = createWizardAction(DataMapperImages.get().getImageDescriptor("icons/wizard.png"), "Infer Metadata");
		IMetadataAccesorSelector accessorSelector = new InputMetadataAccessorSelector();
		//Fill the options
		wizardAction.addAction(new CreateMetadataFromReloadAction(getBus(), accessorSelector, getStack()));
		wizardAction.addAction(new CreateMetadataFromExampleAction(getBus(), accessorSelector, getStack()));
		wizardAction.addAction(new CreateMetadataFromOppositeAction(getBus(), accessorSelector, getStack()));
		
		manager.add(wizardAction);
	}

	@Override
	protected MetadataLabelProvider createLabelProvider() {
		return new InputMetadataLabelProvider(getBus());
	}

	/*
	 * (non-Javadoc)
	 * @see com.garletia.mule.datamapper.ui.editor.association.AbstractTreeMetadataEditor#createMetadataFilter()
	 */
	@Override
	protected TreeMetadataFilter createMetadataFilter() {
		return new TreeMetadataFilter(true);
	}

}

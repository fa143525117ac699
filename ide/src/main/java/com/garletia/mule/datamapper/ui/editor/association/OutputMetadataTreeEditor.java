/*
 * Builds the output-side metadata tree panel. Construction wires refreshes on every command-stack
 * change and every finished validation. It also publishes the selected node's value as the
 * target-element selection and accepts drops that create associations. The overrides supply the
 * output-specific pieces: label provider, filter, open listener, context menu, and toolbar actions
 * for adding, removing, clearing, inferring metadata and editing properties. They also start three
 * services that rebuild the tree nodes, rename fields in scripts and refresh labels after a
 * preview. A field assignment editor is placed under the tree.
 */
package com.garletia.mule.datamapper.ui.editor.association;

import com.garletia.mule.datamapper.ui.arguments.AddOutputArgumentAction;
import com.garletia.mule.datamapper.ui.editor.association.actions.ClearAssignmentAction;
import com.garletia.mule.datamapper.ui.editor.association.listeners.TreeAssociationDropListener;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IValidatedDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.editor.event.TargetMetadataElementSelectedEvent;
import com.garletia.mule.datamapper.ui.editor.metadata.AddMetadataFieldAction;
import com.garletia.mule.datamapper.ui.editor.metadata.CreateMetadataFromExampleAction;
import com.garletia.mule.datamapper.ui.editor.metadata.CreateMetadataFromOppositeAction;
import com.garletia.mule.datamapper.ui.editor.metadata.CreateMetadataFromReloadAction;
import com.garletia.mule.datamapper.ui.editor.metadata.IMetadataAccesorSelector;
import com.garletia.mule.datamapper.ui.editor.metadata.MetadataLabelProvider;
import com.garletia.mule.datamapper.ui.editor.metadata.MetadataTreeNode;
import com.garletia.mule.datamapper.ui.editor.metadata.OutputMetadataAccessorSelector;
import com.garletia.mule.datamapper.ui.editor.metadata.OutputMetadataLabelProvider;
import com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataFilter;
import com.garletia.mule.datamapper.ui.editor.properties.actions.EditOutputPropertiesAction;
import com.garletia.mule.datamapper.ui.editor.treeeditor.FieldAssignmentEditor;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.ValidationMessage;
import com.garletia.mule.datamapper.ui.utils.DataMapperImages;
import com.garletia.mule.datamapper.ui.widget.DropdownAction;

import java.util.EventObject;
import java.util.List;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CommandStackListener;
import org.eclipse.jface.action.IMenuListener;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.util.LocalSelectionTransfer;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.dnd.DND;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.ui.PlatformUI;
import org.mule.tooling.utils.eventbus.EventBus;

public class OutputMetadataTreeEditor extends AbstractTreeMetadataEditor {

	private TreeAssociationDropListener dropListener;

	public OutputMetadataTreeEditor(Composite parent, int style, final EventBus bus, CommandStack stack) {
		super(parent, style, bus, stack);
		// Runs after the base constructor and uses getTreeViewer(), so the viewer must already
		// exist by the time super returns.
		registerListeners(bus, stack);
	}

	protected void registerListeners(final EventBus bus, CommandStack stack) {
		stack.addCommandStackListener(new CommandStackListener() {

			@Override
			public void commandStackChanged(EventObject event) {
				// The stack and bus can outlive the widget; skipping disposed trees avoids
				// refreshing a widget SWT no longer allows to be used.
				if (!getTreeViewer().getTree().isDisposed()) {
					getTreeViewer().refresh();
				}
			}
		});
		bus.registerListener(DataMapperEventTypes.ON_VALIDATED_DATAMAPPER_FLOW, new IValidatedDataMapperFlowListener() {

			@Override
			public void onValidatedDataMapperFlow(List<ValidationMessage> validationMessages) {
				if (!getTreeViewer().getTree().isDisposed()) {
					getTreeViewer().refresh();
				}
			}
		});
		addDoubleClickListener();
		getTreeViewer().addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// The cast assumes a structured selection whose elements are MetadataTreeNode
				// instances, as built by the node provider.
				Object firstElement = ((StructuredSelection) event.getSelection()).getFirstElement();

				if (firstElement != null) {
					MetadataTreeNode selectedNode = (MetadataTreeNode) firstElement;
					bus.fireEvent(new TargetMetadataElementSelectedEvent(selectedNode.getValue()));
				} else {
					// An empty selection still fires an event, with null, so listeners can clear
					// their target element.
					bus.fireEvent(new TargetMetadataElementSelectedEvent(null));
				}
			}
		});
		registerDropListener();
	}

	protected void registerDropListener() {
		// Only selections dragged within the same application via LocalSelectionTransfer are
		// accepted.
		Transfer[] transfers = new Transfer[] { LocalSelectionTransfer.getTransfer() };
		dropListener = new TreeAssociationDropListener(getTreeViewer(), getDmFlow(), getStack(), getBus());
		getTreeViewer().addDropSupport(DND.DROP_COPY | DND.DROP_MOVE, transfers, dropListener);
		// The same drop listener is also registered for association selection changes, so it is
		// informed when the current mapping changes.
		addAssociationSelectionListener(dropListener);
	}

	@Override
	protected void createControl(Composite parent) {
		super.createControl(parent);
		// Added to the same parent after the base control, so it appears below the tree and fills
		// only horizontally.
		FieldAssignmentEditor fieldAssignmentEditor = new FieldAssignmentEditor(parent, 0, getBus(), getStack());
		fieldAssignmentEditor.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}

	@Override
	protected void registerServices() {
		// The provider registers its bus listeners in its constructor, so no reference needs to be
		// kept.
		new OutputMetadataTreeNodeProvider(getBus(), getTreeViewer());
		// Sharing this editor's stack makes script renames undoable together with other edits.
		new OutputMetadataFieldRefactorService(getStack()).start(getBus());
		new RefreshLabelPreviewExecutedService(getTreeViewer()).start(getBus());
	}

	@Override
	protected IMenuListener createContextMenuProvider() {
		return new OutputMetadataContextMenuProvider(getBus(), getStack(), getTreeViewer());
	}

	@Override
	protected void addAditionalActions(ToolBarManager toolBarManager) {
		// The Add dropdown groups adding a metadata field and adding an output argument under the
		// workbench's shared add icon.
		DropdownAction addAction = createWizardAction(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor("IMG_OBJ_ADD"), "Add");
		addAction.addAction(new AddMetadataFieldAction(getBus(), getStack(), new OutputMetadataAccessorSelector(), new ITreeViewerProvider() {

			@Override
			public TreeViewer getTreeViewer() {
				return OutputMetadataTreeEditor.this.getTreeViewer();
			}
		}));
		addAction.addAction(new AddOutputArgumentAction(getStack(), getBus()));
		toolBarManager.add(addAction);
		// Removal works on whatever is selected in the tree, using the providers to reach the
		// viewer and the flow.
		toolBarManager.add(new RemoveTreeElementAction(getBus(), getStack(), new TreeViewerProvider(), new DataMapperFlowProvider(), new OutputMetadataAccessorSelector()));
		toolBarManager.add(new ClearAssignmentAction(createTreeViewerProvider(), getStack(), getBus()));
	}

	@Override
	protected void addCreationActions(ToolBarManager toolBarManager) {
		// All three inference actions share one output accessor selector, so each writes the
		// generated metadata to the output side.
		final DropdownAction wizardAction = createWizardAction(DataMapperImages.get().getImageDescriptor("icons/wizard.png"), "Infer Metadata");
		IMetadataAccesorSelector accessorSelector = new OutputMetadataAccessorSelector();
		wizardAction.addAction(new CreateMetadataFromReloadAction(getBus(), accessorSelector, getStack()));
		wizardAction.addAction(new CreateMetadataFromExampleAction(getBus(), accessorSelector, getStack()));
		wizardAction.addAction(new CreateMetadataFromOppositeAction(getBus(), accessorSelector, getStack()));
		toolBarManager.add(wizardAction);
	}

	@Override
	protected void addEditPropertiesAction(ToolBarManager toolBarManager) {
		EditOutputPropertiesAction editPropertiesAction = new EditOutputPropertiesAction(getStack(), getBus());
		toolBarManager.add(editPropertiesAction);
	}

	@Override
	protected MetadataLabelProvider createLabelProvider() {
		return new OutputMetadataLabelProvider(getBus());
	}

	@Override
	protected TreeMetadataFilter createMetadataFilter() {
		return new TreeMetadataFilter(false);
	}

	protected String getLabel() {
		return "Output";
	}

	@Override
	protected IOpenListener createOpenListener() {
		// Its doEdit is empty, so double-click or open on an output node performs no edit.
		return new OutputMetadataOpenListener(getBus(), getStack());
	}

	@Override
	protected IMetadataAccessor<IMappingFormatProperties> getMetadataAccessor() {
		// Read from the current flow on every call rather than cached.
		return getDmFlow().getOutputMetadata();
	}
}

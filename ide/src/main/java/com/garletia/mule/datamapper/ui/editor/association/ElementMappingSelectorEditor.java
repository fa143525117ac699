/*
 * Builds a toolbar strip with an error indicator, a read-only combo of the flow's element
 * mappings, add, edit and delete actions, and buttons that switch between graphical, script and
 * preview editors. It keeps the combo and the event bus in step in both directions. Picks in the
 * combo go to the bus as selected events through fireMappingSelected, which drops repeats of the
 * last mapping sent. Open, edit, add, remove and selection events from the bus update the combo. A
 * flow arrives through open, called directly or by the ON_OPEN_DATAMAPPER_FLOW listener; until
 * then flow is null.
 */
package com.garletia.mule.datamapper.ui.editor.association;

import com.garletia.mule.datamapper.ui.editor.association.actions.AddAssociationAction;
import com.garletia.mule.datamapper.ui.editor.association.actions.ChangeEditorTypeAction;
import com.garletia.mule.datamapper.ui.editor.association.actions.DeleteAssociationAction;
import com.garletia.mule.datamapper.ui.editor.association.actions.EditAssociationAction;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IAddMetadataMappingListener;
import com.garletia.mule.datamapper.ui.editor.event.IAssociationSelectionListener;
import com.garletia.mule.datamapper.ui.editor.event.IEditAssociationListener;
import com.garletia.mule.datamapper.ui.editor.event.IOpenDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.editor.event.IRemoveMetadataMappingListener;
import com.garletia.mule.datamapper.ui.editor.event.MetadataAssociationSelectedEvent;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.List;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ToolBar;
import org.mule.tooling.utils.eventbus.EventBus;

public class ElementMappingSelectorEditor extends Composite {

	public static final String STRUCTURE_MAPPING = "Element Mapping"; //$NON-NLS-1$

	private DeleteAssociationAction deleteAction;
	private AddAssociationAction addAction;
	private EditAssociationAction editAction;
	private EventBus bus;
	private CommandStack stack;
	private IDataMapperFlow flow;
	private ComboViewer associationsComboViewer;
	/**
	 * The mapping last sent in a selected event; null after fireMappingUnselected.
	 */
	private IMetadataAssociation selectedMapping;

	public ElementMappingSelectorEditor(Composite parent, int style, EventBus bus, CommandStack stack) {
		super(parent, style);
		// Four columns put the error bar, label, combo and right-hand composite on one row.
		GridLayout layout = new GridLayout(4, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		setLayout(layout);
		this.bus = bus;
		this.stack = stack;
		// Builds associationsComboViewer, which every bus listener below refreshes or selects,
		// before those listeners are registered.
		createControl(this);
		registerListeners(bus);
	}

	private void createControl(Composite parent) {
		createMappingContolMenu(parent);
	}

	protected void registerListeners(EventBus bus) {
		bus.registerListener(DataMapperEventTypes.ON_OPEN_DATAMAPPER_FLOW, new IOpenDataMapperFlowListener() {
			@Override
			public void onOpenDataMapperFlow(IDataMapperFlow flow) {
				open(flow);
			}
		});

		bus.registerListener(DataMapperEventTypes.ON_ASSOCIATION_EDITED, new IEditAssociationListener() {
			@Override
			public void onMetdataAssociationEdited(IMetadataAssociation association) {
				// An edited mapping may show a different label, so the combo is redrawn.
				associationsComboViewer.refresh();
			}
		});

		bus.registerListener(DataMapperEventTypes.ON_METADATA_MAPPING_ADDED, new IAddMetadataMappingListener() {
			@Override
			public void addMapping(IMetadataAssociation mapping) {
				associationsComboViewer.refresh();
				// Selecting the new mapping in the combo also runs the combo's listener, which
				// announces it through fireMappingSelected.
				associationsComboViewer.setSelection(new StructuredSelection(mapping));
			}
		});

		bus.registerListener(DataMapperEventTypes.ON_METADATA_MAPPING_REMOVED, new IRemoveMetadataMappingListener() {
			@Override
			public void removeMapping(IMetadataAssociation mapping) {
				associationsComboViewer.refresh();
				// Clearing the remembered mapping first means the next selected event is not
				// dropped as a repeat.
				fireMappingUnselected(mapping);
				// Relies on open having set flow; with no mappings left the combo keeps no
				// selection.
				List<IMetadataAssociation> mappings = flow.getMappings();
				if (!mappings.isEmpty()) {
					associationsComboViewer.setSelection(new StructuredSelection(mappings.get(0)));
				}
			}
		});
	}

	protected void fireMappingUnselected(IMetadataAssociation selectedMapping) {
		bus.fireEvent(new MetadataAssociationSelectedEvent(selectedMapping, false));
		this.selectedMapping = null;
	}

	public void open(IDataMapperFlow mapperFlow) {
		setFlow(mapperFlow);
		associationsComboViewer.setInput(mapperFlow);
		// Selection here goes to the bus directly through fireMappingSelected rather than through
		// the combo.
		selectFirstElementMapping(getFlow().getMappings());
	}

	private void createMappingContolMenu(Composite parent) {
		ToolBar errorBar = new ToolBar(parent, SWT.RIGHT);
		ToolBarManager errorBarManager = new ToolBarManager(errorBar);
		ErrorIndicator errorIndicatorAction = new ErrorIndicator(bus);
		ActionContributionItem dataSourceItem = new ActionContributionItem(errorIndicatorAction);
		// Forces the indicator action to show its text even when it has an image.
		dataSourceItem.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		errorBarManager.add(dataSourceItem);
		errorBarManager.update(true);
		GridData errorBarLayoutData = new GridData(GridData.FILL_VERTICAL);
		errorBarLayoutData.verticalAlignment = SWT.CENTER;
		errorBar.setLayoutData(errorBarLayoutData);
		Label leftLabel = new Label(parent, SWT.NONE);
		leftLabel.setText(STRUCTURE_MAPPING);
		leftLabel.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));
		Combo associations = new Combo(parent, SWT.READ_ONLY);
		GridData comboLayoutData = new GridData(GridData.FILL_HORIZONTAL);
		comboLayoutData.verticalAlignment = SWT.CENTER;
		associations.setLayoutData(comboLayoutData);
		associationsComboViewer = new ComboViewer(associations);
		associationsComboViewer.setContentProvider(new MetadataAssociationContentProvider());
		associationsComboViewer.setLabelProvider(new MetadataAssociationLabelProvider());

		associationsComboViewer.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				// An empty selection yields null, which is ignored, so clearing the combo sends no
				// event.
				IStructuredSelection selection = (IStructuredSelection) associationsComboViewer.getSelection();
				IMetadataAssociation selectedMapping = (IMetadataAssociation) selection.getFirstElement();
				if (selectedMapping != null) {
					 fireMappingSelected(selectedMapping);
				}
			}
		});

		// Carries bus selection events back into the combo.
		addAssociationSelectionListener(new IAssociationSelectionListener() {
			@Override
			public void onAssociationUnselected(IMetadataAssociation mapping) {
				associationsComboViewer.setSelection(null);
			}

			@Override
			public void onAssociationSelected(IMetadataAssociation mapping) {
				associationsComboViewer.refresh();
				IStructuredSelection selection = (IStructuredSelection) associationsComboViewer.getSelection();
				IMetadataAssociation selectedMapping = (IMetadataAssociation) selection.getFirstElement();
				// The combo is moved only when it shows a different mapping; its listener then
				// passes through fireMappingSelected, whose repeat check stops the same event from
				// being sent twice.
				if (!mapping.equals(selectedMapping)) {
					associationsComboViewer.setSelection(new StructuredSelection(mapping));
				}
			}
		});

		Composite rightComposite = new Composite(parent, SWT.NONE);
		rightComposite.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		rightComposite.setLayout(layout);

		ToolBar ts = new ToolBar(rightComposite, SWT.NONE);
		ToolBarManager manager = new ToolBarManager(ts);

		// All three actions share the command stack and the bus.
		deleteAction = new DeleteAssociationAction(stack, bus);
		addAction = new AddAssociationAction(stack, bus);
		editAction = new EditAssociationAction(stack, bus);

		// Delete and edit are registered for association selection events on the bus.
		addAssociationSelectionListener(deleteAction);
		addAssociationSelectionListener(editAction);

		manager.add(addAction);
		manager.add(editAction);
		manager.add(deleteAction);

		manager.update(true);

		ToolBar lookupToolBar = new ToolBar(rightComposite, SWT.RIGHT);
		lookupToolBar.setLayoutData(new GridData(SWT.RIGHT, SWT.CENTER, true, false));

		ToolBarManager editorSelector = new ToolBarManager(lookupToolBar);

		addAssociationSelectionListener(deleteAction);
		addAssociationSelectionListener(editAction);

		// One ChangeEditorTypeAction per MappingEditorType, each shown as text.
		ActionContributionItem graphicalItem = new ActionContributionItem(new ChangeEditorTypeAction(MappingEditorType.Graphical, bus));
		graphicalItem.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		ActionContributionItem scriptItem = new ActionContributionItem(new ChangeEditorTypeAction(MappingEditorType.Script, bus));
		scriptItem.setMode(ActionContributionItem.MODE_FORCE_TEXT);
		ActionContributionItem previewItem = new ActionContributionItem(new ChangeEditorTypeAction(MappingEditorType.Preview, bus));
		previewItem.setMode(ActionContributionItem.MODE_FORCE_TEXT);

		editorSelector.add(graphicalItem);
		editorSelector.add(scriptItem);
		editorSelector.add(previewItem);

		editorSelector.update(true);
	}

	/**
	 * Picks the first mapping whose input or output is a root node, else the first mapping; an
	 * empty list selects nothing. Example: for [A, B] where only B's output is a root, B is sent;
	 * if neither is, A is.
	 */
	protected void selectFirstElementMapping(List<IMetadataAssociation> mappings) {
		boolean associationSelected = false;
		for (IMetadataAssociation elementMapping : mappings) {
			if (TreeMetadataUtils.isRootNode(elementMapping.getInput()) || TreeMetadataUtils.isRootNode(elementMapping.getOutput())) {
				fireMappingSelected(elementMapping);
				associationSelected = true;
				break;
			}
		}
		if (!associationSelected && !mappings.isEmpty()) {
			fireMappingSelected(mappings.get(0));
		}
	}

	/**
	 * Sends a selected event only when the mapping differs from the last one sent. The argument
	 * must not be null. The remembered mapping is cleared by fireMappingUnselected, so
	 * selecting that same mapping again sends a selected event.
	 */
	protected void fireMappingSelected(IMetadataAssociation selectedMapping) {
		if (!selectedMapping.equals(this.selectedMapping)) {
			bus.fireEvent(new MetadataAssociationSelectedEvent(selectedMapping, true));
			this.selectedMapping = selectedMapping;
		}
	}

	/**
	 * Registers the listener on the bus under ON_ASSOCIATION_SELECTION_CHANGED; this class itself
	 * holds no listener list.
	 */
	public void addAssociationSelectionListener(IAssociationSelectionListener listener) {
		bus.registerListener(DataMapperEventTypes.ON_ASSOCIATION_SELECTION_CHANGED, listener);
	}

	public void setFlow(IDataMapperFlow flow) {
		this.flow = flow;
	}

	public IDataMapperFlow getFlow() {
		return flow;
	}
}

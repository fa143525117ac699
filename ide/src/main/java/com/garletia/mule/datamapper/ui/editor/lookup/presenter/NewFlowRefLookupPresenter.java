/*
 * Drives a dialog that defines a lookup table backed by a Mule flow. handle wires the editor's
 * flow combo, its two field tables, its name field and its add and delete actions to a fresh model
 * from initModel. Choosing a flow resolves that flow's input and output metadata and rebuilds the
 * model's fields: the input payload's map entries become key fields and the output payload's
 * become output fields. Dialog edits run on a private CommandStack that backs the editor's undo
 * and redo. onSave validates the model and, when the checks pass, pushes one AddLookupCommand onto
 * the command stack given to the constructor.
 */
package com.garletia.mule.datamapper.ui.editor.lookup.presenter;

import com.garletia.mule.datamapper.ui.ErrorMessage;
import com.garletia.mule.datamapper.ui.IActionHandler;
import com.garletia.mule.datamapper.ui.IDialogEditorPresenter;
import com.garletia.mule.datamapper.ui.editor.lookup.FlowRefLookupEditor;
import com.garletia.mule.datamapper.ui.editor.lookup.LookupFieldCellModifier;
import com.garletia.mule.datamapper.ui.editor.lookup.SimpleLookupLabelProvider;
import com.garletia.mule.datamapper.ui.editor.lookup.commands.AddLookupCommand;
import com.garletia.mule.datamapper.ui.editor.lookup.commands.AddLookupFieldCommand;
import com.garletia.mule.datamapper.ui.editor.lookup.commands.RemoveLookupFieldCommand;
import com.garletia.mule.datamapper.ui.editor.metadata.generators.MapMetadataGenerator;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IFlowRefLookupTable;
import com.garletia.mule.datamapper.ui.graph.ILookupField;
import com.garletia.mule.datamapper.ui.graph.ILookupTable;
import com.garletia.mule.datamapper.ui.graph.ILookupTableChangeListener;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.ISimpleLookupTable;
import com.garletia.mule.datamapper.ui.graph.MetadataFactory;
import com.garletia.mule.datamapper.ui.graph.impl.FlowRefLookupTableAdaptor;
import com.garletia.mule.datamapper.ui.widget.CIdentifierVerifyListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.aldetec.util.string.StringUtils;
import org.mule.common.metadata.DefinedMapMetaDataModel;
import org.mule.common.metadata.ListMetaDataModel;
import org.mule.common.metadata.MetaDataModel;
import org.mule.common.metadata.SimpleMetaDataModel;
import org.mule.tooling.core.ModelUtils;
import org.mule.tooling.messageflow.util.IMuleFlowProvider;
import org.mule.tooling.model.messageflow.Container;
import org.mule.tooling.model.messageflow.util.IMessageProcessorNode;
import org.mule.tooling.model.messageflow.util.TreeMuleConfiguration;
import org.mule.tooling.model.messageflow.util.TreeMuleConfigurationGenerator;
import org.mule.tooling.ui.modules.core.metadata.ConnectorMetaData;
import org.mule.tooling.ui.modules.core.metadata.MetaDataResolverManager;
import org.mule.tooling.ui.modules.core.metadata.MetadataPropagationManager;
import org.mule.tooling.utils.eventbus.EventBus;

public class NewFlowRefLookupPresenter implements IDialogEditorPresenter<FlowRefLookupEditor> {

	private IFlowRefLookupTable model;
	private IDataMapperFlow graph;
	private FlowRefLookupEditor editor;
	private IMuleFlowProvider flowProvider;
	/**
	 * Private stack for edits made inside the dialog; commandStack below is the outer stack, which
	 * only receives the finished lookup on save.
	 */
	private CommandStack stack;
	private CommandStack commandStack;
	private final EventBus bus;

	public NewFlowRefLookupPresenter(IDataMapperFlow graph, CommandStack commandStack, EventBus bus, IMuleFlowProvider flowProvider) {
		this.bus = bus;
		this.flowProvider= flowProvider;
		setGraph(graph);
		setCommandStack(commandStack);
		// Each presenter gets its own stack, so the dialog's undo and redo only cover changes made
		// in this dialog.
		stack = new CommandStack();
	}

	@Override
	public void handle(FlowRefLookupEditor lookupEditor) {
		this.editor = lookupEditor;
		// Must run before any getModel() call below; every call to handle replaces the model with
		// a new empty table.
		initModel();

		// The two filters split one field list between tabs: key fields go to the input table and
		// all others to the output table, so each field passes exactly one filter.
		IConditional<ILookupField> keyFilter = new IConditional<ILookupField>() {
			@Override
			public boolean accept(ILookupField element) {
				return element.isKey();
			}
		};
		IConditional<ILookupField> outputFields = new IConditional<ILookupField>() {
			@Override
			public boolean accept(ILookupField element) {
				return !element.isKey();
			}
		};

		editor.getFlowRefName().setContentProvider(new ArrayContentProvider());
		editor.getFlowRefName().setLabelProvider(new LabelProvider(){
			@Override
			public String getText(Object element) {
				Container flow = (Container) element;
				return flow.getName();
			}
		});
		// Subflows are left out of the choices, so only flows reported false by
		// ModelUtils.isSubflow can be referenced.
		Collection<Container> flows = flowProvider.getFlows();
		List<Container> onlyFlows = new ArrayList<Container>();
		for (Container flow : flows) {
			if(!ModelUtils.isSubflow(flow)){
				onlyFlows.add(flow);
			}
		}
		editor.getFlowRefName().setInput(onlyFlows);
		if(getModel().getFlowRefName() != null){
			// only select the referenced flow if it still exists
			Container flowByName = flowProvider.getFlowByName(getModel().getFlowRefName());
			if(flowByName != null){
				StructuredSelection structuredSelection = new StructuredSelection(flowByName);
				editor.getFlowRefName().setSelection(structuredSelection);
			}
		}

		// This listener is registered after the saved flow has been re-selected, so restoring that
		// selection does not rebuild the fields.
		editor.getFlowRefName().addSelectionChangedListener(new ISelectionChangedListener() {
			
			public void selectionChanged(final SelectionChangedEvent event) {
				if(event.getSelection().isEmpty() == false){
					IStructuredSelection selection = (IStructuredSelection) event.getSelection();
					Container flow = (Container) selection.getFirstElement();
					// Builds the configuration tree for the chosen flow's config and finds the
					// node for that flow; the node's resolver supplies both the input and the
					// output metadata.
					TreeMuleConfiguration treeConfiguration = new TreeMuleConfigurationGenerator().generateTreeConfiguration(flowProvider.getConfigForFlow(flow.getName()));
					@SuppressWarnings("rawtypes")
					IMessageProcessorNode node = treeConfiguration.searchNodeForEntity(flow);
					MetadataPropagationManager metadataPropagationManager = new MetadataPropagationManager();
					MetaDataResolverManager resolverManager = MetaDataResolverManager.getDefault();
					ConnectorMetaData expectedInputMetadata = resolverManager.getResolver(node).getInputMetadata(metadataPropagationManager,
							node, graph.getMuleProject());
					//Remove the previous fields
					model.removeAllFields();
					if(expectedInputMetadata != null && expectedInputMetadata.getMetadata() != null) {
						MetaDataModel inputPayload = null;
						// Fields taken from the input payload are marked as keys, so they show in
						// the input tab.
						boolean isKey = true;
						inputPayload = expectedInputMetadata.getMetadata().getPayload();
						List<ILookupField> fields = addLookupFields(inputPayload, isKey);
						for(ILookupField lookupField : fields) {
							model.addField(lookupField);
						}
					}

					ConnectorMetaData expectedOutputMetadata = resolverManager.getResolver(node).getOutputMetadata(metadataPropagationManager,
							node, graph.getMuleProject());
					if(expectedOutputMetadata != null && expectedOutputMetadata.getMetadata() != null) {
						MetaDataModel outputPayload = expectedOutputMetadata.getMetadata().getPayload();
						// Fields from the output payload are not keys, so the output filter shows
						// them in the second tab.
						List<ILookupField> fields = addLookupFields(outputPayload, false);
						for(ILookupField lookupField : fields) {
							model.addField(lookupField);
						}
					}

					// Resetting the input makes both viewers ask their content providers again, so
					// each tab shows the rebuilt, filtered field list.
					editor.getInputTableViewer().setInput(model);
					editor.getOutputTableViewer().setInput(model);
				}
			}
		});

		// Both cell modifiers edit through the dialog's stack, so cell edits can be undone from
		// the dialog.
		editor.getInputTableViewer().setCellModifier(new LookupFieldCellModifier(getModel(), stack, getBus()));
		editor.getOutputTableViewer().setCellModifier(new LookupFieldCellModifier(getModel(), stack, getBus()));
		
		editor.getInputTableViewer().setLabelProvider(new SimpleLookupLabelProvider());
		editor.getOutputTableViewer().setLabelProvider(new SimpleLookupLabelProvider());
		
		editor.getInputTableViewer().setContentProvider(new FlowRefLookupContentProvider(keyFilter));
		editor.getOutputTableViewer().setContentProvider(new FlowRefLookupContentProvider(outputFields));
		
		editor.getNameField().addVerifyListener(new CIdentifierVerifyListener());
		
		editor.getNameField().addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				// The name is written straight to the model rather than through a command, so name
				// changes do not go on the undo stack.
				getModel().setName(editor.getNameField().getText());
			}

		});

		editor.setAddNewField(new IActionHandler() {
			@Override
			public void onActionPerform() {
				// Every new field is named "field", so adding twice gives duplicate names until
				// one is renamed. It becomes a key only when the first tab (index 0) is selected.
				ILookupField newField = getModel().createField("field");
				newField.setKey(editor.getArgumentTableFolder().getSelectionIndex() == 0);
				stack.execute(new AddLookupFieldCommand(getModel(), newField));
			}
		});

		editor.setDeleteSelectedField(new IActionHandler() {

			@Override
			public void onActionPerform() {

				// Index 0 is the input tab; any other index falls through to the output table.
				int selectionIndex = editor.getArgumentTableFolder().getSelectionIndex();
				TableViewer tableViewer;
				switch (selectionIndex) {
				case 0:
					tableViewer = editor.getInputTableViewer();
					break;
				default:
					tableViewer = editor.getOutputTableViewer();
					break;
				}
				IStructuredSelection sm = (IStructuredSelection) tableViewer.getSelection();

				Object[] selectedElements = sm.toArray();
				ILookupField[] selectedFields = new ILookupField[selectedElements.length];
				// Copies the selection into a typed array; an empty selection gives an empty
				// array, which is still passed to the remove command.
				selectedFields = Arrays.asList(selectedElements).toArray(selectedFields);
				stack.execute(new RemoveLookupFieldCommand(getModel(), selectedFields));
			}

		});

		editor.getInputTableViewer().setInput(getModel());
		editor.getOutputTableViewer().setInput(getModel());

		editor.getNameField().setText(getModel().getName());

		editor.getUndoAction().setStack(stack);
		editor.getRedoAction().setStack(stack);

		// One listener per viewer, each with that viewer's filter, so a change to a key field only
		// updates the input table and vice versa.
		getModel().addChangeListener(new FlowRefLookupTableChangeListener(editor.getInputTableViewer(), keyFilter));
		getModel().addChangeListener(new FlowRefLookupTableChangeListener(editor.getOutputTableViewer(), outputFields));

	}

	/**
	 * The placeholder table starts with the name "Lookup Table", no fields and new lookup
	 * metadata.
	 */
	protected void initModel() {
		setModel(getGraph().getLookupTableFactory().createFlowRefLookup("Lookup Table", Collections.<ILookupField> emptyList(),
				new MetadataFactory().createLookupTableMetadata()));
	}

	public void deleteSelected() {

	}

	@Override
	public List<ErrorMessage> onSave() {
		editor.getNameField().setFocus();
		// Checks run in order (a key exists, names are unique, an output exists, the name is set,
		// a flow is selected) and only the first failure is returned. For example, 2 keys out of 2
		// fields fails the output check.
		if (model.getKeys().isEmpty()) {
			return Arrays.asList(new ErrorMessage("Lookup table must declare at least one input field."));
		}
		if(!validateFieldNames()){
			return Arrays.asList(new ErrorMessage("Field Names cannot be repeated."));
		}
		// Keys are a subset of the fields, so equal sizes mean there are no non-key fields.
		if (model.getKeys().size() == model.getFields().size()) {
			return Arrays.asList(new ErrorMessage("Lookup table must declare at least one output field."));
		}
		if(StringUtils.isBlank(editor.getNameFieldText())){
			return Arrays.asList(new ErrorMessage("Name property can not be empty"));
		}
		if(editor.getFlowRefName().getSelection().isEmpty()){
			return Arrays.asList(new ErrorMessage("FlowRef property can not be empty"));
		}
		// Reached only after every check passes; the empty list tells the caller that saving
		// succeeded.
		doSave();
		return Collections.emptyList();
	}

	protected void doSave() {
		// The new lookup is added through the outer stack, so adding it can be undone from the
		// main editor rather than from the dialog.
		IFlowRefLookupTable lookup = createLookup();
		getCommandStack().execute(new AddLookupCommand(getGraph(), lookup, getBus()));
	}

	protected IFlowRefLookupTable createLookup() {
		// The cast relies on the model created in initModel being a FlowRefLookupTableAdaptor.
		FlowRefLookupTableAdaptor adaptor = (FlowRefLookupTableAdaptor) getModel();
		IFlowRefLookupTable flowRefLookup = getGraph().getLookupTableFactory().createFlowRefLookup(model.getName(), adaptor.getKeys(),
				adaptor.getMetadata());
		ISelection selection = editor.getFlowRefName().getSelection();
		IStructuredSelection strucuredSelection = (IStructuredSelection)selection;
		// Takes the name of the first selected flow; onSave has already rejected an empty
		// selection, so this element exists on the save path.
		flowRefLookup.setFlowRefName(((Container)strucuredSelection.getFirstElement()).getName());

		return flowRefLookup;
	}

	public void setModel(IFlowRefLookupTable model) {
		this.model = model;
	}

	public IFlowRefLookupTable getModel() {
		return model;
	}

	public void setGraph(IDataMapperFlow graph) {
		this.graph = graph;
	}

	public IDataMapperFlow getGraph() {
		return graph;
	}

	public void setCommandStack(CommandStack commandStack) {
		this.commandStack = commandStack;
	}

	public CommandStack getCommandStack() {
		return commandStack;
	}

	/**
	 * Minimal predicate used both to filter a viewer's content and to decide which change events
	 * that viewer reacts to.
	 */
	private interface IConditional<T> {
		boolean accept(T element);
	}

	/**
	 * Keeps one table viewer in step with changes to the model, ignoring fields its filter
	 * rejects.
	 */
	private final class FlowRefLookupTableChangeListener implements ILookupTableChangeListener {

		private TableViewer tableViewer;
		private final IConditional<ILookupField> filter;

		public FlowRefLookupTableChangeListener(TableViewer tableViewer, IConditional<ILookupField> filter) {
			this.tableViewer = tableViewer;
			this.filter = filter;
		}

		public void onNameChanged(ILookupTable table, String oldName) {
		}

		@Override
		public void onFieldAdded(ILookupTable table, ILookupField newField) {
			if (filter.accept(newField)) {
				tableViewer.add(newField);
				tableViewer.getTable().setFocus();
				// After a field is added, focus moves to the table and its last row is selected.
				tableViewer.getTable().setSelection(tableViewer.getTable().getItems().length - 1);
			}
		}

		@Override
		public void onFieldRemoved(ILookupTable table, ILookupField removedField) {
			if (filter.accept(removedField)) {
				tableViewer.remove(removedField);
				tableViewer.getTable().setFocus();
				// After a removal the last remaining row is selected; if the table is now empty
				// the index passed is -1.
				tableViewer.getTable().setSelection(tableViewer.getTable().getItems().length - 1);
			}
		}

		@Override
		public void onFieldNameChanged(ILookupTable table, ILookupField field, String oldName) {
			if (filter.accept(field)) {
				// A null property list makes the viewer refresh the whole row for this field.
				tableViewer.update(field, null);
			}
		}

		@Override
		public void onFieldKeyChanged(ILookupTable table, ILookupField field, Boolean oldValue) {
			if (filter.accept(field)) {
				tableViewer.update(field, null);
			}

		}

		@Override
		public void onFieldTypeChanged(ILookupTable table, ILookupField field, IMetadataType oldType) {
			if (filter.accept(field)) {
				tableViewer.update(field, null);
			}
		}
	}

	/**
	 * Expects the viewer input to be an ISimpleLookupTable and returns, in the model's order, only
	 * the fields the filter accepts.
	 */
	public class FlowRefLookupContentProvider implements IStructuredContentProvider {

		private final IConditional<ILookupField> filter;

		public FlowRefLookupContentProvider(IConditional<ILookupField> filter) {
			this.filter = filter;
		}

		public void dispose() {
		}

		public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		}

		public Object[] getElements(Object inputElement) {
			List<ILookupField> filteredElements = new ArrayList<ILookupField>();
			ISimpleLookupTable table = ((ISimpleLookupTable) inputElement);
			List<ILookupField> fieldsList = table.getFields();
			for (ILookupField lookupField : fieldsList) {
				if (filter.accept(lookupField)) {
					filteredElements.add(lookupField);
				}
			}
			return filteredElements.toArray(new ILookupField[filteredElements.size()]);
		}
	}

	@Override
	public boolean onCancel() {
		// Cancelling is always allowed; the dialog's model has not been added to the graph, so
		// there is nothing to roll back.
		return true;
	}

	public EventBus getBus() {
		return bus;
	}

	/**
	 * Works recursively. A DefinedMapMetaDataModel yields one field per key whose value is a
	 * SimpleMetaDataModel, and nested maps or lists under a key are skipped. A ListMetaDataModel
	 * is unwrapped to its element model. Any other payload, including null, gives an empty list.
	 * For example, a list of maps with keys id (simple) and tags (list) yields one field, id.
	 */
	protected List<ILookupField> addLookupFields(MetaDataModel inputPayload, boolean isKey){
		List<ILookupField> fields = new ArrayList<ILookupField>();
		if(inputPayload instanceof DefinedMapMetaDataModel){
			DefinedMapMetaDataModel metaData = (DefinedMapMetaDataModel)inputPayload;
			Set<String> keys = metaData.getKeys();

			for(String key : keys){
				MetaDataModel field = metaData.getValueMetaDataModel(key);
				if (field instanceof SimpleMetaDataModel){
					ILookupField createField = model.createField(key);
					createField.setType(MapMetadataGenerator.asMetadataFieldType(field.getDataType()));
					createField.setKey(isKey);
					fields.add(createField);
				}
			}
		} else if(inputPayload instanceof ListMetaDataModel) {
			return addLookupFields( ((ListMetaDataModel) inputPayload).getElementModel(), isKey);
		}
		return fields;
	}
	
	public boolean validateFieldNames() {
		// HashSet.add returns false for a name already seen, so names are compared exactly and
		// case-sensitively. For example, the names id, name, id fail on the third field.
		Set<String> fields = new HashSet<String>(getModel().getFields().size());
		for (ILookupField field : model.getFields()) {
			if(!fields.add(field.getName())){
				return false;
			}
		}
		return true;
	}
	
}

/*
 * Keeps the input metadata tree's selection in step with what is selected on the output side. When
 * an output field or output argument is selected, it selects the input tree nodes that the current
 * association's script reads to compute that target. Any other output-side selection clears the
 * input selection. start registers event-bus listeners that cache the open flow, the input
 * argument accessor and the last selected association, and the highlight methods read those cached
 * values. Used names are matched against the association input, its rules, the loaded input
 * arguments and the flow's lookup tables, and each match becomes a new tree node in one
 * StructuredSelection.
 */
package com.garletia.mule.datamapper.ui.editor.association;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IAssociationSelectionListener;
import com.garletia.mule.datamapper.ui.editor.event.IInputArgumentListener;
import com.garletia.mule.datamapper.ui.editor.event.IOpenDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.editor.event.ITreeMetadataElementSelectedListener;
import com.garletia.mule.datamapper.ui.editor.metadata.LookupTableFieldDecorator;
import com.garletia.mule.datamapper.ui.editor.metadata.MetadataTreeNode;
import com.garletia.mule.datamapper.ui.editor.metadata.MetadataTreeNodeBuilder;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IInputArgumentsAccessor;
import com.garletia.mule.datamapper.ui.graph.ILookupTable;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IMetadataRule;
import com.garletia.mule.datamapper.ui.graph.OutputArgument;
import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;
import com.garletia.mule.datamapper.ui.graph.impl.MetadataXPathElement;
import com.garletia.mule.datamapper.ui.utils.LookupUsage;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.jface.viewers.TreeViewer;
import org.mule.tooling.utils.eventbus.EventBus;

public class InputMetadataHighlightUsedFieldsService {

	private TreeViewer inputTreeViewer;
	/**
	 * Stays null until an association is selected; until then both highlight methods only clear
	 * the input selection.
	 */
	private IMetadataAssociation currentMapping;
	/**
	 * Set from the open-flow event; the lookup-table step of the field overload reads its lookup
	 * tables.
	 */
	private IDataMapperFlow flow;
	/**
	 * Set when input arguments are loaded; while it is null the field overload skips argument
	 * highlighting.
	 */
	private IInputArgumentsAccessor argumentAccessor;

	public InputMetadataHighlightUsedFieldsService(TreeViewer inputTreeViewer) {
		this.inputTreeViewer = inputTreeViewer;
	}

	/**
	 * The first three listeners only store event payloads for later highlight calls, and the
	 * fourth drives the input tree's selection.
	 */
	public void start(EventBus bus) {
		bus.registerListener(DataMapperEventTypes.ON_OPEN_DATAMAPPER_FLOW, new IOpenDataMapperFlowListener() {
			@Override
			public void onOpenDataMapperFlow(IDataMapperFlow dnflow) {
				flow = dnflow;
			}
		});
		bus.registerListener(DataMapperEventTypes.ON_INPUT_ARGUMENTS_LOADED, new IInputArgumentListener() {
			@Override
			public void onInputArgumentLoaded(IInputArgumentsAccessor inputArgument) {
				argumentAccessor = inputArgument;
			}
		});
		bus.registerListener(DataMapperEventTypes.ON_ASSOCIATION_SELECTION_CHANGED, new IAssociationSelectionListener() {
			@Override
			public void onAssociationUnselected(IMetadataAssociation mapping) {
			}
			
			@Override
			public void onAssociationSelected(IMetadataAssociation mapping) {
				currentMapping = mapping;
			}
		});
		
		// Only field and output-argument selections compute a highlight; every other target-side
		// selection empties the input tree's selection.
		bus.registerListener(DataMapperEventTypes.ON_TARGET_METADATA_ELEMENT_SELECTED,new ITreeMetadataElementSelectedListener() {
			@Override
			public void onXPathSelected(MetadataXPathElement xpath) {
				//Clear the current selection in the input tree
				inputTreeViewer.setSelection(null, true);
			}
			
			@Override
			public void onGraphElementSelected(GraphMetadata graphMetadata) {
				inputTreeViewer.setSelection(null, true);
			}

			@Override
			public void onFieldSelected(FieldMetadata fieldMetadata) {
				higlightSelection(fieldMetadata);
			}

			@Override
			public void onElementUnselected() {
				inputTreeViewer.setSelection(null, true);
			}
			
			@Override
			public void onInputArgumentSelected(InputArgument inputArgument) {
				inputTreeViewer.setSelection(null, true);
			}
			
			@Override
			public void onRuleSelected(IMetadataRule rule) {
				inputTreeViewer.setSelection(null, true);
			}

			@Override
			public void onOutputArgument(OutputArgument metadataElement) {
				higlightSelection(metadataElement);
			}
		});
	}
	
	/**
	 * Resolves names the same way as the FieldMetadata overload, but selects only input fields and
	 * rules, with no input arguments or lookup fields.
	 */
	public void higlightSelection(OutputArgument targetField) {
		if (currentMapping == null) {
			inputTreeViewer.setSelection(null, true);
			return;
		}
		// The script analyzer returns the names read when assigning the target; each name is tried
		// first as an input field and then as a rule.
		List<String> usedFieldsFor = currentMapping.getScriptAnalyzer().getAssignedFieldsTo(targetField);
		List<TreeNode> nodes = new ArrayList<TreeNode>();

		for (String fieldName : usedFieldsFor) {
			FieldMetadata field = TreeMetadataUtils.getField(currentMapping.getInput(), fieldName);
			
			if (field != null) {
				nodes.add(MetadataTreeNodeBuilder.createSimpleMetadataTreeNodeForField(field));
			} else {
				// A name that is not a plain field is looked up as a rule field; if that also
				// fails, the name adds nothing.
				FieldMetadata ruleField = TreeMetadataUtils.getRule(currentMapping.getInput(), fieldName);
				if(ruleField!=null){
					List<IMetadataRule> rulesList = currentMapping.getRules();
					for (IMetadataRule rule : rulesList) {
						// Takes the first association rule whose name equals the rule field's
						// name, for example the rule named total for a script that reads total.
						if(rule.getName().equals(ruleField.getName().toString())){
							nodes.add(new MetadataTreeNode(rule));
							break;
						}						
					}
					
				}
			}
		}
		
		// An empty list gives an empty selection, which clears the tree; true asks the viewer to
		// reveal the selected nodes.
		inputTreeViewer.setSelection(new StructuredSelection(nodes), true);
		
	}

	/**
	 * Selects in the input tree the fields, rules, input arguments and lookup
	 * table fields that the script of the current association uses to assign
	 * the given target field.
	 * 
	 * @param targetField the selected output field
	 */
	public void higlightSelection(FieldMetadata targetField) {
		if (currentMapping == null) {
			inputTreeViewer.setSelection(null, true);
			return;
		}
		List<String> usedFieldsFor = currentMapping.getScriptAnalyzer().getAssignedFieldsTo(targetField);
		List<TreeNode> nodes = new ArrayList<TreeNode>();

		for (String fieldName : usedFieldsFor) {
			FieldMetadata field = TreeMetadataUtils.getField(currentMapping.getInput(), fieldName);
			
			if (field != null) {
				nodes.add(MetadataTreeNodeBuilder.createSimpleMetadataTreeNodeForField(field));
			} else {
				FieldMetadata ruleField = TreeMetadataUtils.getRule(currentMapping.getInput(), fieldName);
				if(ruleField!=null){
					List<IMetadataRule> rulesList = currentMapping.getRules();
					for (IMetadataRule rule : rulesList) {
						if(rule.getName().equals(ruleField.getName().toString())){
							nodes.add(new MetadataTreeNode(rule));
							break;
						}						
					}
					
				}
			}
		}

		// Each used argument name maps to the first loaded input argument with that name, and
		// names with no match are skipped.
		if (argumentAccessor != null) {
			List<String> usedArgumentsFor = currentMapping.getScriptAnalyzer().getAssignedArgumentsTo(targetField);
			for (String argumentName : usedArgumentsFor) {
				List<InputArgument> arguments = argumentAccessor.getArguments();
				for (InputArgument inputArgumentElement : arguments) {
					if (inputArgumentElement.getName().equals(argumentName)) {
						nodes.add(new MetadataTreeNode(inputArgumentElement));
						break;
					}
				}
			}
		}

		// Each lookup usage names a table and a field. Every flow table whose name equals the
		// lookup id adds a decorated node for that field, because the inner loop does not stop at
		// the first match.
		List<LookupUsage> usedLookupsFor = currentMapping.getScriptAnalyzer().getAssignedLookupsTo(targetField);
		for (LookupUsage lookupUsage : usedLookupsFor) {
			List<ILookupTable> lookupTables = flow.getLookupTables();
			for (ILookupTable lookupTable : lookupTables) {
				if (lookupTable.getName().equals(lookupUsage.getLookupId())) {
					FieldMetadata field = TreeMetadataUtils.getField(lookupTable.getMetadata(), lookupUsage.getFieldId());
					LookupTableFieldDecorator lookupTableFieldDecorator = new LookupTableFieldDecorator(field, false,
							lookupTable);
					nodes.add(new MetadataTreeNode(lookupTableFieldDecorator));
				}
			}
		}

		inputTreeViewer.setSelection(new StructuredSelection(nodes), true);
	}
}

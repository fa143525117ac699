/*
 * Keeps rules and scripts consistent when an input field or rule is renamed. After start registers
 * its listeners, the flow-open event stores the flow, and every field or rule edit is routed to
 * one method with the field and its old name. For an input-side field, that method collects a
 * rename command for each mapping whose input is the field's parent graph and whose script uses
 * the old name. The commands run as one compound command on the shared stack, so a single undo
 * reverts all of them.
 */
package com.garletia.mule.datamapper.ui.editor.association;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.association.commands.RenameInputFieldCommand;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IEditMetadataFieldListener;
import com.garletia.mule.datamapper.ui.editor.event.IEditMetadataRuleListener;
import com.garletia.mule.datamapper.ui.editor.event.IOpenDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IMetadataRule;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.MetadataType;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.List;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.mule.tooling.utils.eventbus.EventBus;

/**
 * Service listening on the event-bus to process field rename to update field
 * name references.
 */
public class InputMetadataFieldRefactorService {

	private CommandStack stack;
	/**
	 * The flow whose mappings are searched, set by the flow-open listener registered in start.
	 */
	private IDataMapperFlow dmFlow;

	public InputMetadataFieldRefactorService(CommandStack stack) {
		this.stack = stack;
	}

	/**
	 * Listeners are registered on the given bus, which is also handed to each rename command; the
	 * type and XPath details of an edit are not used.
	 */
	public void start(final EventBus bus) {
		bus.registerListener(DataMapperEventTypes.ON_OPEN_DATAMAPPER_FLOW,
				new IOpenDataMapperFlowListener() {

					public void onOpenDataMapperFlow(IDataMapperFlow flow) {
						dmFlow = flow;
					}
				});

		bus.registerListener(DataMapperEventTypes.ON_METADATA_FIELD_EDITED,
				new IEditMetadataFieldListener() {

					public void editMetadataField(FieldMetadata field,
							String oldName, IMetadataType oldType) {
						refactorFieldRenaming(bus, field, oldName);
					}
				});

		bus.registerListener(DataMapperEventTypes.ON_RULE_EDITED,
				new IEditMetadataRuleListener() {

					public void editMetadataRule(IMetadataRule rule,
							String oldName, IMetadataType oldType,
							String oldXPath) {
						// A rule edit is handled as an edit of the rule's field view, using the
						// rule's old name.
						refactorFieldRenaming(bus, rule.asField(), oldName);
					}
				});

	}

	protected void refactorFieldRenaming(final EventBus bus,
			FieldMetadata field, String oldName) {
		// The label names the old field name, for example "Refactor reference of price".
		CompoundCommand command = new CompoundCommand("Refactor reference of "
				+ oldName);
		GraphMetadata parentMetadata = field.getParentMetadata();
		// Only fields whose parent graph is input metadata are refactored; output-side edits add
		// no commands and execute nothing.
		if (TreeMetadataUtils.getMetadataType(parentMetadata) == MetadataType.Input) {
			List<IMetadataAssociation> mappings = dmFlow.getMappings();

			for (IMetadataAssociation mapping : mappings) {
				// Identity comparison: only mappings whose input is this exact graph object are
				// checked.
				if (mapping.getInput() == parentMetadata) {
					// The script analyzer decides whether the old name is referenced; mappings
					// that do not use it get no command.
					if (mapping.getScriptAnalyzer().isInputFieldUsed(oldName)) {
						command
								.add(new RenameInputFieldCommand(
										bus,
										mapping,
										mapping.getScriptAnalyzer(),
										field,
										oldName));
					}
				}
			}
			// All collected renames go onto the stack as one compound command under the label
			// built above.
			stack.execute(command);
		}
	}
}

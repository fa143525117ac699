/*
 * Rewrites mapping scripts when an output field is renamed. The first listener remembers the flow
 * last announced as opened on the bus. The second reacts to each field edit: if the field belongs
 * to output metadata, it adds one rename command for every mapping whose output is that field's
 * graph and whose script uses the old name. It then runs them together on the shared command
 * stack. Call start once after construction, and make sure the flow-open event arrives before any
 * field edit, because the mappings are read from that stored flow.
 */
package com.garletia.mule.datamapper.ui.editor.association;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.association.commands.RenameOutputFieldCommand;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IEditMetadataFieldListener;
import com.garletia.mule.datamapper.ui.editor.event.IOpenDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.MetadataType;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.List;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.mule.tooling.utils.eventbus.EventBus;

public class OutputMetadataFieldRefactorService {
	private IDataMapperFlow dmFlow;
	private CommandStack stack;

	public OutputMetadataFieldRefactorService(CommandStack stack) {
		this.stack = stack;
	}

	public void start(final EventBus bus) {
		bus.registerListener(DataMapperEventTypes.ON_OPEN_DATAMAPPER_FLOW, new IOpenDataMapperFlowListener() {

			@Override
			public void onOpenDataMapperFlow(IDataMapperFlow flow) {
				dmFlow = flow;
			}
		});
		bus.registerListener(DataMapperEventTypes.ON_METADATA_FIELD_EDITED, new IEditMetadataFieldListener() {

			@Override
			public void editMetadataField(FieldMetadata field, String oldName, IMetadataType oldType) {
				// The compound command is built for every edit but only executed for output
				// fields; when no script uses the old name it is executed with no children.
				CompoundCommand command = new CompoundCommand("Renaming of field");
				GraphMetadata parentMetadata = field.getParentMetadata();
				if (TreeMetadataUtils.getMetadataType(parentMetadata) == MetadataType.Output) {
					List<IMetadataAssociation> mappings = dmFlow.getMappings();
					for (IMetadataAssociation mapping : mappings) {
						// Compared by identity, so only mappings pointing at this exact graph
						// object are considered.
						if (mapping.getOutput() == parentMetadata) {
							if (mapping.getScriptAnalyzer().isOutputFieldUsed(oldName)) {
								command.add(new RenameOutputFieldCommand(bus, mapping, mapping.getScriptAnalyzer(), field, oldName));
							}
						}
					}
					// Running through the stack makes all script renames of one field a single
					// undoable step.
					stack.execute(command);
				}
			}
		});
	}
}

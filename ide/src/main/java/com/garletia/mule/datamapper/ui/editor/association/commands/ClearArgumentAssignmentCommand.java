/*
 * Undoable step that removes an output argument's assignment from the mapping script. The
 * constructor saves the argument's current assignment code. Execute clears it and undo puts the
 * saved code back as an expression, each time firing a MappingCodeChangedEvent.
 */
package com.garletia.mule.datamapper.ui.editor.association.commands;

import com.garletia.mule.datamapper.ui.editor.event.MappingCodeChangedEvent;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.OutputArgument;

import org.eclipse.gef.commands.Command;
import org.mule.tooling.utils.eventbus.EventBus;

public class ClearArgumentAssignmentCommand extends Command {

    private OutputArgument outputArgument;
    private IMetadataAssociation mapping;
    private EventBus bus;

    private String oldAssignment;

    public ClearArgumentAssignmentCommand(OutputArgument outputArgument, IMetadataAssociation association, EventBus bus) {
        this.outputArgument = outputArgument;
        this.mapping = association;
        this.bus = bus;

        // The analyzer is fetched from the association on each call. The code has to be saved
        // here, before execute clears it, or undo would have nothing to restore.
        oldAssignment = mapping.getScriptAnalyzer().getAssignmentCode(outputArgument);
    }

    @Override
    public void execute() {
        mapping.getScriptAnalyzer().clearAssignmentCode(outputArgument);
        bus.fireEvent(new MappingCodeChangedEvent(mapping));
    }

    @Override
    public void undo() {
        mapping.getScriptAnalyzer().assignExpressionToArgument(oldAssignment, outputArgument);
        bus.fireEvent(new MappingCodeChangedEvent(mapping));
    }


}

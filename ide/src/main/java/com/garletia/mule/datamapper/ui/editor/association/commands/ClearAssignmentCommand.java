/*
 * Undoable step that clears a field's assignment in the mapping script. The field's assignment
 * code is saved at construction, cleared on execute and re-applied with assignExpressionToField on
 * undo. The script analyzer is looked up from the association on every call, and each change fires
 * a MappingCodeChangedEvent.
 */
package com.garletia.mule.datamapper.ui.editor.association.commands;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.editor.event.MappingCodeChangedEvent;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;

import org.eclipse.gef.commands.Command;
import org.mule.tooling.utils.eventbus.EventBus;

public class ClearAssignmentCommand extends Command {


    private FieldMetadata field;
    private IMetadataAssociation mapping;
    private EventBus bus;

    private String oldAssignment;
    public ClearAssignmentCommand(FieldMetadata field, IMetadataAssociation association, EventBus bus) {
        this.field = field;
        this.mapping = association;
        this.bus = bus;

        // This must run before execute, because clearing removes the code that undo restores.
        oldAssignment = mapping.getScriptAnalyzer().getAssignmentCode(field);
    }

    @Override
    public void execute() {
        mapping.getScriptAnalyzer().clearAssignmentCode(field);
        bus.fireEvent(new MappingCodeChangedEvent(mapping));
    }

    @Override
    public void undo() {
        mapping.getScriptAnalyzer().assignExpressionToField(oldAssignment, field);
        bus.fireEvent(new MappingCodeChangedEvent(mapping));
    }


}

/*
 * Undoable step that renames an output field in the mapping script. Execute calls
 * renameOutputField with the new name then the old one, and undo swaps them. For old "x" and new
 * "y", execute calls renameOutputField("y", "x") and undo calls renameOutputField("x", "y"). Both
 * notify bus listeners with a MappingCodeChangedEvent.
 */
package com.garletia.mule.datamapper.ui.editor.association.commands;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.editor.event.MappingCodeChangedEvent;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IScriptAnalyzer;

import org.eclipse.gef.commands.Command;
import org.mule.tooling.utils.eventbus.EventBus;

public class RenameOutputFieldCommand extends Command {


    private IScriptAnalyzer scriptAnalyzer;
    private final EventBus bus;
    private IMetadataAssociation mapping;

    private final String oldName;
    private final String newName;

    public RenameOutputFieldCommand(EventBus bus, IMetadataAssociation mapping, IScriptAnalyzer scriptAnalyzer, FieldMetadata newName, String oldName) {
        this.bus = bus;
        this.mapping = mapping;
        this.scriptAnalyzer = scriptAnalyzer;
        this.oldName = oldName;

        // Fixed at construction as a string, so execute and undo always use this same name pair.
        this.newName = newName.getName().toString();
    }

    @Override
    public void execute() {
        scriptAnalyzer.renameOutputField(newName, oldName);
        bus.fireEvent(new MappingCodeChangedEvent(mapping));
    }

    @Override
    public void undo() {
        scriptAnalyzer.renameOutputField(oldName, newName);
        bus.fireEvent(new MappingCodeChangedEvent(mapping));
    }

}

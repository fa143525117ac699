/*
 * Undoable step that renames an input field in the mapping script. Execute passes the new name
 * first and the old name second to renameInputField, and undo passes them swapped. For old "a" and
 * new "b", execute calls renameInputField("b", "a") and undo calls renameInputField("a", "b").
 * Each change fires a MappingCodeChangedEvent.
 */
package com.garletia.mule.datamapper.ui.editor.association.commands;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.editor.event.MappingCodeChangedEvent;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IScriptAnalyzer;

import org.eclipse.gef.commands.Command;
import org.mule.tooling.utils.eventbus.EventBus;

public class RenameInputFieldCommand extends Command {


    private IScriptAnalyzer scriptAnalyzer;
    private final EventBus bus;
    private IMetadataAssociation mapping;

    private final String oldName;
    private final String newName;

    public RenameInputFieldCommand(EventBus bus, IMetadataAssociation mapping, IScriptAnalyzer scriptAnalyzer, FieldMetadata newName, String oldName) {
        this.bus = bus;
        this.mapping = mapping;
        this.scriptAnalyzer = scriptAnalyzer;
        this.oldName = oldName;

        // The new name is read from the field when the command is built, so later changes to that
        // object's name are not seen.
        this.newName = newName.getName().toString();
    }

    @Override
    public void execute() {
        scriptAnalyzer.renameInputField(newName, oldName);
        bus.fireEvent(new MappingCodeChangedEvent(mapping));
    }

    @Override
    public void undo() {
        scriptAnalyzer.renameInputField(oldName, newName);
        bus.fireEvent(new MappingCodeChangedEvent(mapping));
    }

}

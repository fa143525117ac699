/*
 * Toggles whether a field uses CDATA as an undoable command; execute and undo only write the flag
 * and fire no bus event.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.commands;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import org.eclipse.gef.commands.Command;

public class SetUseCDataCommand extends Command {

    private FieldMetadata field;
    private boolean cData;
    private boolean oldCData;

    public SetUseCDataCommand(FieldMetadata field, boolean cData) {
        this.field = field;
        // Read in the constructor, so undo returns the value the field had when the command was
        // built.
        this.oldCData = TreeMetadataUtils.isUseCData(field);
        this.cData = cData;
    }

    @Override
    public void execute() {
        TreeMetadataUtils.setUseCData(field, cData);
    }

    @Override
    public void undo() {
        TreeMetadataUtils.setUseCData(field, oldCData);
    }

}

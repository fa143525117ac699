/*
 * Undoable command that replaces the sheet string on XLS input properties; the current sheet
 * string is read at construction and restored on undo.
 */
package com.garletia.mule.datamapper.ui.editor.properties;

import com.garletia.mule.datamapper.ui.graph.IXlsInputProperties;

import org.eclipse.gef.commands.Command;

public class ChangeSheetCommand extends Command {

    private IXlsInputProperties info;
    private String newSheetNames;
    private String oldSheetNames;


    public ChangeSheetCommand(IXlsInputProperties info, String newSheetNames) {
        this.info = info;
        this.newSheetNames = newSheetNames;
        // Read at construction, so undo returns to the value held when the command was built.
        this.oldSheetNames = info.getSheet();
    }

    @Override
    public void execute() {
        this.info.setSheet(this.newSheetNames);

    }

    @Override
    public void undo() {
        this.info.setSheet(this.oldSheetNames);
    }
}

/*
 * A title dialog that hosts a format properties editor built by the injected factory. On OK it
 * turns the editor's pending changes into one undoable command on the shared command stack.
 * createDialogArea must run before okPressed, since it creates the editor that okPressed saves.
 */
package com.garletia.mule.datamapper.ui.editor.properties;

import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.mule.tooling.utils.eventbus.EventBus;

public class DataMapperFormatPropertiesEditorDialog extends TitleAreaDialog
{

	private IMetadataAccessor<?> accessor;

	private final CommandStack stack;

	private final EventBus bus;

	private IPropertiesEditorFactory factory;

	private IMappingFormatPropertiesEditor propertiesEditor;

	private IDataMapperFlow flow;

	public DataMapperFormatPropertiesEditorDialog(Shell parentShell, IMetadataAccessor<?> accessor,
												  CommandStack stack,
												  IDataMapperFlow flow,
												  EventBus bus,
												  IPropertiesEditorFactory factory)
	{
		super(parentShell);
		this.accessor = accessor;
		this.stack = stack;
		this.flow = flow;
		this.bus = bus;
		this.factory = factory;
	}

	@Override
	protected Control createDialogArea(Composite parent)
	{
		// Title and message are built from the format's label; a label X gives the title "X
		// Properties" and the message "Edit X format properties".
		String type = accessor.getFormat().getLabel();
		setTitle(type + " Properties");
		setMessage("Edit " + type + " format properties");
		propertiesEditor = factory.createPropertiesEditor(accessor, parent, stack, flow, bus);
		return propertiesEditor.asComposite();
	}

	@Override
	protected boolean isResizable()
	{
		return true;
	}

	@Override
	protected void okPressed()
	{
		CompoundCommand command = new CompoundCommand("Save Properties");
		propertiesEditor.save(command);
		// An empty compound is not executed, so confirming without changes adds nothing to the
		// undo history.
		if (!command.getCommands().isEmpty())
		{
			stack.execute(command);
		}
		// Closes the dialog only after the command has run.
		super.okPressed();
	}
}

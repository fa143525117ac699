/*
 * Opens a modal editor dialog for one XML tree field and, if the user confirms, applies the chosen
 * settings as one undoable step. A presenter built around the field collects the user's choices.
 * run reads them back only after the dialog returns OK. It wraps a field-edit command and a
 * CDATA-flag command in one compound command and executes that on the shared command stack, so
 * both changes are undone together.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.action;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.TreeXMLMetadataFieldEditor;
import com.garletia.mule.datamapper.ui.editor.metadata.TreeXMLMetadataFieldEditorPresenter;
import com.garletia.mule.datamapper.ui.editor.metadata.commands.EditTreeMetadataFieldCommand;
import com.garletia.mule.datamapper.ui.editor.metadata.commands.SetUseCDataCommand;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;
import com.garletia.mule.datamapper.ui.utils.DataMapperImages;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;
import com.garletia.mule.datamapper.ui.widget.EditorDialogPanel;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.wizard.WizardDialog;
import org.mule.tooling.utils.eventbus.EventBus;

/**
 * Edit field action 
 * 
 *
 */
public class EditTreeXMLMetadataFieldAction extends Action {


	/**
	 * Editor command stack; every change made by run goes through it so it can be undone.
	 */
	private CommandStack stack;

	private FieldMetadata field;

	private EventBus bus;
	
	/**
	 * Passed to the dialog after its title.
	 */
	private static final String EDIT_ATTRIBUTE_PROPERTIES = "Edit attribute properties"; //$NON-NLS-1$
	
	public EditTreeXMLMetadataFieldAction(EventBus bus, CommandStack stack,
			FieldMetadata metadata) {
		// Menu label is built from the field label; a field labelled "name" gives Edit Field
		// 'name'.
		super(new StringBuilder("Edit Field '").append(TreeMetadataUtils.getFieldLabel(metadata)).append("'").toString()); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		this.bus = bus;
		this.stack = stack;
		this.field = metadata;
		setImageDescriptor(DataMapperImages.get().getImageDescriptor("/icons/edit.gif")); //$NON-NLS-1$
	}


	/*
	 * (non-Javadoc)
	 * 
	 * @see org.eclipse.jface.action.Action#run()
	 */
	@Override
	public void run() {
		final TreeXMLMetadataFieldEditorPresenter presenter = new TreeXMLMetadataFieldEditorPresenter(field);
		final EditorDialogPanel<TreeXMLMetadataFieldEditor> createEditorDialog = new WidgetUtils().createEditorDialog(TreeXMLMetadataFieldEditor.class,presenter,"Edit attribute", EDIT_ATTRIBUTE_PROPERTIES); //$NON-NLS-1$
		// open blocks until the dialog closes; on cancel nothing is built or executed and the
		// field is left untouched.
		int open = createEditorDialog.open();
		if(open==WizardDialog.OK){
			// The presenter is read only here, after OK, so it holds the values the user
			// confirmed.
			IMetadataType type = presenter.getType();
			Command editTreeMetadataCommand = new EditTreeMetadataFieldCommand(presenter.getSelectedQName(), MappingFormat.XML,
					type, presenter.getFormat(), 
					presenter.getLength(), presenter.getScale(), field, bus);
			// The CDATA flag is a separate command; it is added after the edit command, and a
			// compound command executes its parts in the order they were added.
			Command setUseCDataCommand = new SetUseCDataCommand(field, presenter.isUseCData());
			CompoundCommand editFieldCommand = new CompoundCommand(new StringBuilder("Edit Field ").append(TreeMetadataUtils.getFieldLabel(field)).toString());//$NON-NLS-1$
			editFieldCommand.add(editTreeMetadataCommand);
			editFieldCommand.add(setUseCDataCommand);
			// One execute for both parts, so a single undo reverts the type or format change and
			// the CDATA change together.
			stack.execute(editFieldCommand);
		}
	}
}

package com.garletia.mule.datamapper.ui.editor.metadata.action;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.AddTreeMetadataElementPresenter;
import com.garletia.mule.datamapper.ui.editor.metadata.commands.AddTreeMetadataFieldCommand;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import org.eclipse.gef.commands.Command;

/**
 * Set the Length and Scale in the new Node
 * 
 *
 */
final class SetLengthAndScaleCommand extends Command {
	
	private final AddTreeMetadataElementPresenter<?> presenter;
	private final AddTreeMetadataFieldCommand addFieldCommand;

	/**
	 * Constructor
	 * 
	 * @param presenter used on the UI View
	 * @param addFieldCommand to get the new created field
	 */
	SetLengthAndScaleCommand(AddTreeMetadataElementPresenter<?> presenter,
			AddTreeMetadataFieldCommand addFieldCommand) {
		this.presenter = presenter;
		this.addFieldCommand = addFieldCommand;
	}
	
	@Override
	public void execute() {
		// The field only exists after the add command has run, so this command must come after it
		// in the same compound command.
		FieldMetadata newField = addFieldCommand.getNewField();
		TreeMetadataUtils.setLength(newField, presenter.getLength());
		TreeMetadataUtils.setScale(newField, presenter.getScale());
	}

}

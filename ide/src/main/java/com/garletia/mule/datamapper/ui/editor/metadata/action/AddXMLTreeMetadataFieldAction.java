/*
 * Lets the user add a field under an XML tree element. run opens a dialog backed by a presenter
 * over the given metadata. If the user confirms, it builds a compound command that adds the new
 * element below parentXPath. For Decimal fields a second command that sets length and scale is
 * appended before the compound goes onto the command stack, so both changes form one undoable
 * step.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.action;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.AddXMLTreeMetadataElementEditor;
import com.garletia.mule.datamapper.ui.editor.metadata.AddXMLTreeMetadataElementPresenter;
import com.garletia.mule.datamapper.ui.editor.metadata.commands.AddTreeMetadataFieldCommand;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.editor.metadata.service.impl.DefaultTreeMetadataFactoryImpl;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.MetadataFactory;
import com.garletia.mule.datamapper.ui.graph.SimpleMetadataFieldType;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;
import com.garletia.mule.datamapper.ui.widget.EditorDialogPanel;

import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.mule.tooling.utils.eventbus.EventBus;

public class AddXMLTreeMetadataFieldAction extends Action {

	private CommandStack stack;
	private GraphMetadata metadata;
	private EventBus bus;
	private IDataMapperFlow flow;
	/**
	 * Chooses whether the flow's input or output metadata is handed to the generator in run.
	 */
	private boolean isInput;
	private final XPath parentXPath;

	public AddXMLTreeMetadataFieldAction(EventBus bus, CommandStack stack, XPath parentXPath, boolean isInput,
			GraphMetadata metadata, IDataMapperFlow flow) {
		super("Add Field");
		this.bus = bus;
		this.stack = stack;
		this.parentXPath = parentXPath;
		this.isInput = isInput;
		this.metadata = metadata;
		this.flow = flow;
		this.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
			.getImageDescriptor(ISharedImages.IMG_OBJ_ADD));
	}

	@Override
	public void run() {
		AddXMLTreeMetadataElementPresenter presenter = new AddXMLTreeMetadataElementPresenter(metadata);
		WidgetUtils widgetUtils = new WidgetUtils();
		EditorDialogPanel<AddXMLTreeMetadataElementEditor> createEditorDialog = widgetUtils
			.<AddXMLTreeMetadataElementEditor, AddXMLTreeMetadataElementPresenter> createEditorDialog(
				AddXMLTreeMetadataElementEditor.class,
				presenter, "New attribute", "Fill properties to create attribute");
		int open = createEditorDialog.open();
		// Only a confirmed dialog changes the model; cancelling leaves the command stack
		// untouched.
		if (open == Dialog.OK) {
			TreeXMLMetadataElementGenerator treeXMLMetadataElementGenerator = new TreeXMLMetadataElementGenerator();

			CompoundCommand generateMetadataCommand = treeXMLMetadataElementGenerator.generateAddMetadataCommand(
				presenter.getNewElement(), metadata, parentXPath,
				new DefaultTreeMetadataFactoryImpl(new MetadataFactory()),
				isInput ? flow.getInputMetadata() : flow.getOutputMetadata(), bus);
			List<Command> commands = generateMetadataCommand.getCommands();
			// Length and scale are set only when the generator returned exactly one command, that
			// command is an AddTreeMetadataFieldCommand, and the new type is Decimal. For example,
			// a Decimal field yields one add command, a second command is appended, and the
			// compound holds two. Any other result runs as generated.
			if (commands.size() == 1 && (commands.get(0) instanceof AddTreeMetadataFieldCommand)
					&& presenter.getNewElement().getType() == SimpleMetadataFieldType.Decimal) {
				AddTreeMetadataFieldCommand addFieldCommand = (AddTreeMetadataFieldCommand) commands.get(0);
				// Appended after the add command so it executes once the field has been created,
				// inside the same compound command.
				commands.add(new SetLengthAndScaleCommand(presenter, addFieldCommand));
			}
			stack.execute(generateMetadataCommand);
		}
	}

}

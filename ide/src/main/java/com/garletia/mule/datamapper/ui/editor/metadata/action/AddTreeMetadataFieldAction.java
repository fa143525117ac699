/*
 * An action that adds a field under a given parent XPath in tree-shaped metadata. After the dialog
 * is confirmed, it picks a starting index from the existing fields and asks
 * TreeMetadataElementGenerator for a compound command built with a DefaultTreeMetadataFactoryImpl.
 * For a lone Decimal field it appends a step that applies length and scale. The whole compound
 * runs through the CommandStack, so it is undone as one unit.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.action;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.AddTreeMetadataElementEditor;
import com.garletia.mule.datamapper.ui.editor.metadata.AddTreeMetadataElementPresenter;
import com.garletia.mule.datamapper.ui.editor.metadata.commands.AddTreeMetadataFieldCommand;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.editor.metadata.service.impl.DefaultTreeMetadataFactoryImpl;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMappingFormat;
import com.garletia.mule.datamapper.ui.graph.MetadataFactory;
import com.garletia.mule.datamapper.ui.graph.SimpleMetadataFieldType;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;
import com.garletia.mule.datamapper.ui.widget.EditorDialogPanel;

import java.util.List;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.mule.tooling.utils.eventbus.EventBus;

public class AddTreeMetadataFieldAction extends Action {
	
	private CommandStack stack;
	private GraphMetadata metadata;
	private EventBus bus;
	private IDataMapperFlow flow;
	private boolean isInput;
	private final IMappingFormat metadataFormat;
	/**
	 * The path under which the new element is generated.
	 */
	private final XPath parentXPath;

	public AddTreeMetadataFieldAction(EventBus bus, CommandStack stack, XPath parentXPath, boolean isInput, IMappingFormat metadataFormat, GraphMetadata metadata, IDataMapperFlow flow) {
		super("Add Field");
		this.bus = bus;
		this.stack = stack;
		this.isInput = isInput;
		this.metadataFormat = metadataFormat;
		this.metadata = metadata;
		this.parentXPath = parentXPath;
		this.flow = flow;
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_ADD));
	}

	@Override
	public void run() {
		// Unlike the flat action, this reads the format passed to the constructor, not the flow's
		// current format.
		boolean supportFieldFormating = metadataFormat.getFactory().createMappingFormatSupports().supportFieldFormating();
		AddTreeMetadataElementPresenter<AddTreeMetadataElementEditor> presenter = new AddTreeMetadataElementPresenter<AddTreeMetadataElementEditor>(metadata, supportFieldFormating, metadataFormat);
		EditorDialogPanel<AddTreeMetadataElementEditor> createEditorDialog = new WidgetUtils().createEditorDialog(AddTreeMetadataElementEditor.class, presenter, "New attribute", "Fill properties to create attribute");
		int open = createEditorDialog.open();
		if (open == 0) {
			// The starting index is the metadata's own index when there are no fields yet.
			// Otherwise it is the index of the last field in the list; with three fields, that is
			// the third field's index.
			int index = TreeMetadataUtils.getMetadataIndex(metadata);
			List<FieldMetadata> fields = TreeMetadataUtils.getFields(metadata);
			if (!fields.isEmpty()) {
				index = TreeMetadataUtils.getFieldIndex(fields.get(fields.size()-1));
			}
			DefaultTreeMetadataFactoryImpl factory = new DefaultTreeMetadataFactoryImpl(new MetadataFactory(), index);
			// isInput decides whether the generator works against the flow's input or output
			// metadata.
			CompoundCommand generateMetadataCommand = new TreeMetadataElementGenerator().generateAddMetadataCommand(presenter.getNewElement(), metadata, parentXPath, factory, (isInput?flow.getInputMetadata():flow.getOutputMetadata()), bus);
			List<Command> commands = generateMetadataCommand.getCommands();
			// The extra step is added only when the generator produced exactly one
			// AddTreeMetadataFieldCommand and the chosen type is Decimal.
			if (commands.size() == 1 && commands.get(0) instanceof AddTreeMetadataFieldCommand) {
				if (presenter.getNewElement().getType() == SimpleMetadataFieldType.Decimal) {
					AddTreeMetadataFieldCommand addFieldCommand = (AddTreeMetadataFieldCommand)commands.get(0);
					// In GEF, getCommands returns the compound's own list, so this appends the
					// length-and-scale step after the add, inside the same compound.
					commands.add(new SetLengthAndScaleCommand(presenter, addFieldCommand));
				}
			}
			// Executing the compound as a single command makes one undo remove both the field and
			// its length and scale.
			stack.execute(generateMetadataCommand);
		}
	}
}

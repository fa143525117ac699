/*
 * An action that opens a dialog for a new field in flat (non-tree) metadata and, on confirmation,
 * runs an AddMetadataFieldCommand with the entered name and type through the GEF CommandStack.
 * Whether the dialog's presenter supports field formatting is read from the flow's input or output
 * format at run time, chosen by the isInput flag given to the constructor.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.action;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.AddFlatMetadataElementEditor;
import com.garletia.mule.datamapper.ui.editor.metadata.AddFlatMetadataElementPresenter;
import com.garletia.mule.datamapper.ui.editor.metadata.commands.AddMetadataFieldCommand;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMappingFormat;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;
import com.garletia.mule.datamapper.ui.widget.EditorDialogPanel;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.graphics.Point;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.mule.tooling.utils.eventbus.EventBus;

public class AddFlatMetadataFieldAction extends Action {
	
	private CommandStack stack;
	private GraphMetadata metadata;
	private EventBus bus;
	private IDataMapperFlow flow;
	private boolean isInput;
	
	public AddFlatMetadataFieldAction(EventBus bus, CommandStack stack, boolean isInput, IMappingFormat metadataFormat, GraphMetadata metadata, IDataMapperFlow flow) {
		super("Add Field");
		this.bus = bus;
		this.stack = stack;
		this.isInput = isInput;
		this.metadata = metadata;
		this.flow = flow;
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_ADD));
	}
	
	@Override
	public void run() {
		// The format is resolved on each run from the flow, so it follows whatever metadata the
		// flow holds at that moment.
		IMappingFormat format = isInput?flow.getInputMetadata().getFormat():flow.getOutputMetadata().getFormat();
		// The format's capability flag is handed to the presenter as its parsing-support switch.
		boolean supportParsing = format.getFactory().createMappingFormatSupports().supportFieldFormating();
		AddFlatMetadataElementPresenter<AddFlatMetadataElementEditor> presenter = new AddFlatMetadataElementPresenter<AddFlatMetadataElementEditor>(metadata, supportParsing);
		EditorDialogPanel<AddFlatMetadataElementEditor> createEditorDialog = new WidgetUtils().createEditorDialog(AddFlatMetadataElementEditor.class, presenter, "New attribute", "Fill properties to create attribute");
		// The dialog is fixed at 430 by 224 pixels before it opens.
		createEditorDialog.setSize(new Point(430, 224));
		int open = createEditorDialog.open();
		// Only a dialog result of 0 creates the field.
		if (open == 0) {
			String name = presenter.getNewElement().getName();
			IMetadataType type = presenter.getNewElement().getType();
			// Unlike the fixed-width action, no width argument is passed here.
			AddMetadataFieldCommand addTreeMetadataFieldCommand = new AddMetadataFieldCommand(name, type, metadata, bus);
			stack.execute(addTreeMetadataFieldCommand);
		}
	}

}

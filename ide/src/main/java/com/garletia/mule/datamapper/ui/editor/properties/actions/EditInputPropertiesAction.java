/*
 * Opens a properties editor dialog for the input side of the mapping flow that is currently open.
 * The constructor subscribes to the bus's open-flow event and stores the flow that each event
 * carries. run later reads that stored flow, so the event must have fired before the action runs.
 * The dialog gets the flow's input metadata, the shared command stack and bus, and a factory that
 * picks an input-specific editor based on the metadata's format.
 */
package com.garletia.mule.datamapper.ui.editor.properties.actions;

import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IOpenDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.editor.properties.DataMapperFormatPropertiesEditorDialog;
import com.garletia.mule.datamapper.ui.editor.properties.IMappingFormatPropertiesEditor;
import com.garletia.mule.datamapper.ui.editor.properties.IPropertiesEditorFactory;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.utils.DataMapperImages;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.mule.tooling.utils.eventbus.EventBus;

public class EditInputPropertiesAction extends Action {

    /**
     * The command stack is passed to the dialog and to every editor it creates, so property edits
     * made there land on this stack and can be undone from it.
     */
    private CommandStack stack;
    private EventBus bus;
    private IDataMapperFlow dmFlow;

    public EditInputPropertiesAction(CommandStack stack, EventBus bus) {
        this.stack = stack;
        this.bus = bus;
        setText("Open Propeties");
        setImageDescriptor(DataMapperImages.get().getImageDescriptor("icons/settings-16x16.png"));
        // The listener is registered once for the action's lifetime, and each open-flow event
        // replaces dmFlow with the flow it carries.
        this.bus.registerListener(DataMapperEventTypes.ON_OPEN_DATAMAPPER_FLOW, new IOpenDataMapperFlowListener() {

            @Override
            public void onOpenDataMapperFlow(IDataMapperFlow flow) {
                dmFlow = flow;
            }
        });
    }

    @Override
    public void run() {
        // Display.getCurrent returns the display of the calling thread, so this must run on the UI
        // thread; the active shell becomes the dialog's parent.
        DataMapperFormatPropertiesEditorDialog dialog =
                new DataMapperFormatPropertiesEditorDialog(Display.getCurrent().getActiveShell(),
                        dmFlow.getInputMetadata(), stack, dmFlow, bus,
                        new IPropertiesEditorFactory() {
                            @Override
                            public IMappingFormatPropertiesEditor createPropertiesEditor(
                                    IMetadataAccessor<?> accessor, Composite parent, CommandStack stack,
                                    IDataMapperFlow flow, EventBus bus) {
                                // The format of the accessor supplies its own factory, which
                                // builds the input editor, so each format controls which editor
                                // appears.
                                return accessor
                                        .getFormat()
                                        .getFactory()
                                        .createInputMappingFormatPropertiesEditor(accessor, parent, stack, flow, bus);
                            }
                        });
        dialog.open();

    }

}

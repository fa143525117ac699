/*
 * Opens a properties editor dialog for the output side of the mapping flow that is currently open.
 * It has the same structure as the input action, with two differences. Each open-flow event stores
 * the flow and also recomputes whether the action is enabled, based on whether the output format
 * supports an editor. run passes the flow's output metadata and a factory that asks the format for
 * an output-specific editor.
 */
package com.garletia.mule.datamapper.ui.editor.properties.actions;

import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IOpenDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.editor.properties.DataMapperFormatPropertiesEditorDialog;
import com.garletia.mule.datamapper.ui.editor.properties.IMappingFormatPropertiesEditor;
import com.garletia.mule.datamapper.ui.editor.properties.IPropertiesEditorFactory;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMappingFormat;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatSupports;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.utils.DataMapperImages;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.mule.tooling.utils.eventbus.EventBus;

public class EditOutputPropertiesAction extends Action {

    private CommandStack stack;
    private EventBus bus;
    private IDataMapperFlow dmFlow;

    public EditOutputPropertiesAction(CommandStack stack, EventBus bus) {
        this.stack = stack;
        this.bus = bus;
        setText("Open Propeties");
        setImageDescriptor(DataMapperImages.get().getImageDescriptor("icons/settings-16x16.png"));
        // This listener does more than track the flow: it also gates the action, so the enabled
        // state always reflects the most recently opened flow.
        this.bus.registerListener(DataMapperEventTypes.ON_OPEN_DATAMAPPER_FLOW, new IOpenDataMapperFlowListener() {

            @Override
            public void onOpenDataMapperFlow(IDataMapperFlow flow) {
                dmFlow = flow;
                // Only the output metadata's format decides availability; the input format plays
                // no part here.
                IMappingFormat mappingFormat = dmFlow.getOutputMetadata().getFormat();
                IMappingFormatSupports mappingFormatSupports = mappingFormat.getFactory().createMappingFormatSupports();
                // Because this is re-evaluated on every open, switching to a flow whose output
                // format lacks an editor disables the action, and switching back re-enables it.
                setEnabled(mappingFormatSupports.supportOutputPropertiesEditor());
            }
        });
    }

    @Override
    public void run() {
        // This mirrors the input action but wraps getOutputMetadata, so the dialog edits the
        // output side's properties.
        DataMapperFormatPropertiesEditorDialog dialog =
                new DataMapperFormatPropertiesEditorDialog(Display.getCurrent().getActiveShell(),
                        dmFlow.getOutputMetadata(), stack, dmFlow, bus,
                        new IPropertiesEditorFactory() {
                            @Override
                            public IMappingFormatPropertiesEditor createPropertiesEditor(
                                    IMetadataAccessor<?> accessor, Composite parent, CommandStack stack,
                                    IDataMapperFlow flow, EventBus bus) {
                                // Dispatch goes through the same format factory, but to its output
                                // editor method rather than the input one.
                                return accessor.getFormat().getFactory()
                                        .createOutputMappingFormatPropertiesEditor(accessor, parent, stack, flow, bus);
                            }
                        });
        dialog.open();

    }

}

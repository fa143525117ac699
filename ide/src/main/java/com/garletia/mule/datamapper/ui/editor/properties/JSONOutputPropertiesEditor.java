/*
 * Edits a JSON output format's write-null-values and in-memory-cache options as two checkboxes, on
 * top of the inherited encoding control. refreshUI copies the model values into the checkboxes.
 * open is inherited, so only the encoding is loaded there. save adds one command per option whose
 * checkbox differs from the model, and then the base adds the encoding change.
 */
package com.garletia.mule.datamapper.ui.editor.properties;

import com.garletia.mule.datamapper.ui.editor.properties.commands.ChangeInMemoryCacheCommand;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IJSONFormatOutputProperties;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.mule.tooling.utils.eventbus.EventBus;

public class JSONOutputPropertiesEditor extends JSONPropertiesEditor<IJSONFormatOutputProperties> {

    private Button writeNullValuesComponent;
    private Button memoryCache;

    public JSONOutputPropertiesEditor(Composite parent, int style, IDataMapperFlow flow, EventBus bus, CommandStack stack) {
        super(parent, style, flow, bus, stack);
    }

    public void refreshUI() {
        super.refreshUI();
        this.writeNullValuesComponent.setSelection(this.getFormatProperties().isWriteNullValues());

        boolean inMemoryCache = this.getFormatProperties().isInMemoryCache();
        memoryCache.setSelection(inMemoryCache);
    }

    @Override
    protected void createControls(WidgetUtils widgetUtils) {
        super.createControls(widgetUtils);

        //buttons
        this.memoryCache = widgetUtils.createComponentWithLabel(Button.class, this, "Cache Data in Memory", "If checked, DataMapper will cache the process data in memory, else it will cache the data in disk", SWT.CHECK);
        this.writeNullValuesComponent = widgetUtils.createComponentWithLabel(Button.class, this, "Write Null Values", "Whether or not to write the null value.", SWT.CHECK);
    }

    @Override
    public boolean save(CompoundCommand command) {
        IJSONFormatOutputProperties formatProperties = this.getFormatProperties();
        boolean selection = this.writeNullValuesComponent.getSelection();
        boolean writeNullValues = formatProperties.isWriteNullValues();
        if (selection != writeNullValues) {
            // The command gets the property name, then the new and old values: a checked box over
            // a model value of false gives ("writeNullValues", true, false).
            command.add(new ChangePropertyCommand(formatProperties, "writeNullValues", selection, writeNullValues));
        }
        // The model is read again here rather than reusing formatProperties; the command carries
        // only the new checkbox value.
        if (this.memoryCache.getSelection() != this.getFormatProperties().isInMemoryCache()) {
            command.add(new ChangeInMemoryCacheCommand(this.getFormatProperties(), this.memoryCache.getSelection()));
        }

        // Encoding is handled last by the base, which returns true.
        return super.save(command);
    }
}

/*
 * Edits a Map output format's write-null-values and in-memory-cache options through two
 * checkboxes. refreshUI pushes the model values into the checkboxes after the base refresh. save
 * compares each checkbox with the model and adds a command only for options that changed.
 */
package com.garletia.mule.datamapper.ui.editor.properties;

import com.garletia.mule.datamapper.ui.editor.properties.commands.ChangeInMemoryCacheCommand;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.impl.IMapFormatOutputProperties;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.mule.tooling.utils.eventbus.EventBus;

public class MapOutputPropertiesEditor extends MapPropertiesEditor<IMapFormatOutputProperties> {

    private Button writeNullValuesComponent;
    private Button memoryCache;

    public MapOutputPropertiesEditor(Composite parent, int style, IDataMapperFlow flow, EventBus bus, CommandStack stack) {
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

        this.writeNullValuesComponent = widgetUtils.createComponentWithLabel(Button.class, this, "Write Null Values", "Whether or not to write the null value", SWT.CHECK);

        // Created after the write-null-values box, the reverse of the JSON output editor's order.
        this.memoryCache = widgetUtils.createComponentWithLabel(Button.class, this, "Cache Data in Memory", "If checked, DataMapper will cache the process data in memory, else it will cache the data in disk", SWT.CHECK);
    }

    @Override
    public boolean save(CompoundCommand command) {
        IMapFormatOutputProperties formatProperties = this.getFormatProperties();

        boolean selection = this.writeNullValuesComponent.getSelection();
        boolean writeNullValues = formatProperties.isWriteNullValues();

        if (selection != writeNullValues) {
            // Arguments are the property name, the new value and the old one: unchecking a box
            // whose model value is true gives ("writeNullValues", false, true).
            command.add(new ChangePropertyCommand(formatProperties, "writeNullValues", selection, writeNullValues));
        }

        // The memory-cache command only carries the new value, read from the checkbox again.
        if (this.memoryCache.getSelection() != this.getFormatProperties().isInMemoryCache()) {
            command.add(new ChangeInMemoryCacheCommand(this.getFormatProperties(), this.memoryCache.getSelection()));
        }

        // Returns true without calling super.save; nothing else is added to the command here.
        return true;
    }
}

/*
 * Edits a Map input format. On top of the Map base editor, it adds a trim checkbox and an
 * error-policy editor. createControls builds both, and open loads the trim flag and then the error
 * policy and count from the format properties. save adds a change command for each setting that
 * differs from the model. Because the fields are set in createControls, that call must come before
 * open, refreshUI or save.
 */
package com.garletia.mule.datamapper.ui.editor.properties;

import com.garletia.mule.datamapper.ui.editor.metadata.ErrorPolicyEditor;
import com.garletia.mule.datamapper.ui.editor.properties.commands.ChangeTrimStringsCommand;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IErrorPolicyAware;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.ITrimPropertyAware;
import com.garletia.mule.datamapper.ui.graph.impl.IMapFormatInputProperties;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.mule.tooling.utils.eventbus.EventBus;

public class MapInputPropertiesEditor<T extends IMapFormatInputProperties> extends MapPropertiesEditor<T> {

    private ErrorPolicyEditor errorPolicyEditor;
    private Button trim;

    public MapInputPropertiesEditor(Composite parent, int style, IDataMapperFlow flow, EventBus bus, CommandStack stack) {
        super(parent, style, flow, bus, stack);
    }

    @Override
    public void refreshUI() {
        super.refreshUI();
        this.errorPolicyEditor.refresh();
    }

    @Override
    protected void createControls(WidgetUtils widgetUtils) {
        super.createControls(widgetUtils);

        this.trim = widgetUtils.createComponentWithLabel(Button.class, this, "Trim", "Trim the fields content", SWT.CHECK);

        this.errorPolicyEditor = new ErrorPolicyEditor(this);
        GridData errorPolicyLayoutData = new GridData(GridData.FILL_BOTH);
        errorPolicyLayoutData.horizontalSpan = 3;
        // The three-column span lets the error-policy block stretch across several cells of the
        // parent grid.
        this.errorPolicyEditor.setLayoutData(errorPolicyLayoutData);

    }

    @Override
    public void open(IMetadataAccessor<T> metadataAccessor) {
        super.open(metadataAccessor);
        this.trim.setSelection(this.getFormatProperties().isTrim());
        this.errorPolicyEditor.setSelectedPolicy(this.getFormatProperties().getErrorPolicy());
        this.errorPolicyEditor.setSelectedMaxErrorCount(this.getFormatProperties().getMaxErrorCount());
        // Refreshed only after both values are set, so it shows the loaded pair.
        this.errorPolicyEditor.refresh();
    }

    @Override
    public boolean save(CompoundCommand command) {
        IErrorPolicyAware info = this.getFormatProperties();
        // Either a different policy or a different maximum count produces a single command
        // carrying both selections.
        if (info.getErrorPolicy() != this.errorPolicyEditor.getSelectedPolicy() || info.getMaxErrorCount() != this.errorPolicyEditor.getSelectedMaxErrorCount()) {
            command.add(new ChangeErrorPolicyCommand(info, this.errorPolicyEditor.getSelectedPolicy(), this.errorPolicyEditor.getSelectedMaxErrorCount()));
        }
        ITrimPropertyAware trimProperty = this.getFormatProperties();
        // Boxed so it can be compared with equals against the object isTrim() returns.
        Boolean trimSelected = this.trim.getSelection();
        if (!trimProperty.isTrim().equals(trimSelected)) {
            command.add(new ChangeTrimStringsCommand(trimProperty, trimSelected));
        }
        // Returns true without calling super.save, so only the error-policy and trim commands come
        // from here.
        return true;
    }
}

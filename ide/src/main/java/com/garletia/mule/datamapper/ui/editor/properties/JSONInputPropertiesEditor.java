/*
 * Edits the settings of a JSON input format. On top of the encoding control inherited from the
 * JSON base editor, it adds a trim checkbox and an error-policy editor. createControls builds the
 * widgets, open copies the format's current values into them, and save compares each widget with
 * the model. It adds a change command to the given CompoundCommand only when they differ. The
 * fields are set in createControls, so it has to run before open, refreshUI or save.
 */
package com.garletia.mule.datamapper.ui.editor.properties;

import com.garletia.mule.datamapper.ui.editor.metadata.ErrorPolicyEditor;
import com.garletia.mule.datamapper.ui.editor.properties.commands.ChangeTrimStringsCommand;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IErrorPolicyAware;
import com.garletia.mule.datamapper.ui.graph.IJSONFormatInputProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.ITrimPropertyAware;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.mule.tooling.utils.eventbus.EventBus;

public class JSONInputPropertiesEditor<T extends IJSONFormatInputProperties> extends JSONPropertiesEditor<T> {

    private ErrorPolicyEditor errorPolicyEditor;
    private Button trim;

    public JSONInputPropertiesEditor(Composite parent, int style, IDataMapperFlow flow, EventBus bus, CommandStack stack) {
        super(parent, style, flow, bus, stack);
    }

    public void refreshUI() {
        super.refreshUI();
        // Runs after the base refresh, which reloads the encoding view, so the error-policy editor
        // is refreshed last.
        this.errorPolicyEditor.refresh();
    }

    @Override
    protected void createControls(WidgetUtils widgetUtils) {
        super.createControls(widgetUtils);

        this.trim = widgetUtils.createComponentWithLabel(Button.class, this, "Trim", "Trim the fields content", SWT.CHECK);
        this.errorPolicyEditor = new ErrorPolicyEditor(this);
        GridData errorPolicyLayoutData = new GridData(GridData.FILL_BOTH);
        // Spanning three columns lets the error-policy editor stretch across several cells of the
        // parent grid instead of one.
        errorPolicyLayoutData.horizontalSpan = 3;
        this.errorPolicyEditor.setLayoutData(errorPolicyLayoutData);
    }

    @Override
    public void open(IMetadataAccessor<T> metadataAccessor) {
        super.open(metadataAccessor);
        this.errorPolicyEditor.setSelectedPolicy(this.getFormatProperties().getErrorPolicy());
        this.errorPolicyEditor.setSelectedMaxErrorCount(this.getFormatProperties().getMaxErrorCount());
        // Refreshed after both selected values are set, so it shows the loaded policy and count
        // together.
        this.errorPolicyEditor.refresh();
        this.trim.setSelection(this.getFormatProperties().isTrim());
    }

    @Override
    public boolean save(CompoundCommand command) {
        IErrorPolicyAware info = this.getFormatProperties();
        // A change in either the policy or the maximum error count yields one command carrying
        // both selected values.
        if (info.getErrorPolicy() != this.errorPolicyEditor.getSelectedPolicy() || info.getMaxErrorCount() != this.errorPolicyEditor.getSelectedMaxErrorCount()) {
            command.add(new ChangeErrorPolicyCommand(info, this.errorPolicyEditor.getSelectedPolicy(), this.errorPolicyEditor.getSelectedMaxErrorCount()));
        }
        ITrimPropertyAware trimProperty = this.getFormatProperties();
        // isTrim() is compared with equals, so the checkbox state is boxed to match its object
        // type.
        Boolean trimSelected = this.trim.getSelection();
        if (!trimProperty.isTrim().equals(trimSelected)) {
            command.add(new ChangeTrimStringsCommand(trimProperty, trimSelected));
        }
        // The JSON base adds the encoding command, if any, and returns true.
        return super.save(command);
    }
}

/*
 * Edits a flow's name and description and shows the name of the flow's file. open loads the three
 * values into the widgets. save writes back only the name and description, because the file is
 * shown in a plain label. close empties the two text fields and drops the flow, so save is only
 * usable between open and close.
 */
package com.garletia.mule.datamapper.ui.editor.properties;

import com.garletia.mule.datamapper.ui.editor.IDataMapperEditor;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

public class BasicPropertiesEditor extends Composite implements IDataMapperEditor {

    private Text name;
    private Text description;
    private Label file;
    private IDataMapperFlow dataMapperFlow;

    public BasicPropertiesEditor(Composite parent, int style) {
        super(parent, style);
        createControl(this);
    }

    /**
     * Each row of the two-column grid is a label followed by its control; the description label is
     * aligned to the top because the multi-line text below it fills the remaining space.
     */
    public void createControl(Composite parent) {
        setLayout(new GridLayout(2, false));
        setLayoutData(new GridData(GridData.FILL_BOTH));
        GridLayout layout = new GridLayout(2, false);
        this.setLayout(layout);
        this.setLayoutData(new GridData(GridData.FILL_BOTH));
        new Label(this, SWT.NONE).setText("Name:");
        name = new Text(this, SWT.BORDER);
        name.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        new Label(this, SWT.NONE).setText("File :");
        file = new Label(this, SWT.NONE);
        Label label = new Label(this, SWT.NONE);
        label.setLayoutData(new GridData(GridData.VERTICAL_ALIGN_BEGINNING));
        label.setText("Description:");
        description = new Text(this, SWT.WRAP | SWT.MULTI | SWT.BORDER);
        description.setLayoutData(new GridData(GridData.FILL_BOTH));
    }

    @Override
    public void open(IDataMapperFlow dataMapperFlow) {
        this.setDataMapperFlow(dataMapperFlow);
        name.setText(dataMapperFlow.getName());
        description.setText(dataMapperFlow.getDescription());
        file.setText(dataMapperFlow.getFile().getName());
    }

    @Override
    public void save() {
        dataMapperFlow.setName(name.getText());
        dataMapperFlow.setDescription(description.getText());
    }

    @Override
    public void close() {
        name.setText("");
        description.setText("");
        this.setDataMapperFlow(null);
    }

    public void setDataMapperFlow(IDataMapperFlow dataMapperFlow) {
        this.dataMapperFlow = dataMapperFlow;
    }

    public IDataMapperFlow getDataMapperFlow() {
        return dataMapperFlow;
    }
}

/*
 * Abstract base for the JSON format editors that owns the character-encoding view shared by the
 * input and output variants. createControls adds the view, open loads the format's encoding into
 * it, and refreshUI reloads it. save adds a ChangeEncodingCommand when the selection differs.
 * Subclasses add their own commands and then call this save.
 */
package com.garletia.mule.datamapper.ui.editor.properties;

import com.garletia.mule.datamapper.ui.editor.properties.commands.ChangeEncodingCommand;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IEncodingPropertyAware;
import com.garletia.mule.datamapper.ui.graph.IJSONFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.mule.tooling.utils.eventbus.EventBus;

public abstract class JSONPropertiesEditor<T extends IJSONFormatProperties> extends AbstractPropertiesEditor<T> {

    private EncodingView encoding;

    public JSONPropertiesEditor(Composite parent, int style, IDataMapperFlow flow, EventBus bus, CommandStack stack) {
        super(parent, style, flow, bus);
    }

    public void close() {
        // Only the encoding view is closed here.
        this.encoding.close();
    }

    @Override
    public void refreshUI() {
        // The cast requires the format properties to also implement IEncodingPropertyAware, or a
        // ClassCastException is thrown.
        this.refreshEncoding(this.encoding, (IEncodingPropertyAware) this.getFormatProperties());
    }

    @Override
    protected void createControls(WidgetUtils widgetUtils) {
        super.createControls(widgetUtils);
        // trigger the focus
        this.setFocus();
        //encoding
        this.encoding = widgetUtils.createComponentWithLabel(EncodingView.class, this, "Encoding:", "Character encoding of the file", SWT.READ_ONLY);
        // The view gets its own grid layout and fills both directions of its cell.
        this.encoding.setLayout(new GridLayout());
        GridData encodingLayoutData = new GridData(GridData.FILL_BOTH);
        this.encoding.setLayoutData(encodingLayoutData);
    }

    @Override
    public void open(IMetadataAccessor<T> metadataAccessor) {
        super.open(metadataAccessor);
        this.encoding.setEncodingComponent(this.getFormatProperties().getEncoding());
    }

    @Override
    public boolean save(CompoundCommand command) {
        // getSelectedEncoding must not return null, since equals is called on it; the command
        // receives the new encoding before the old one.
        if (!this.encoding.getSelectedEncoding().equals(this.getFormatProperties().getEncoding())) {
            command.add(new ChangeEncodingCommand((IEncodingPropertyAware) this.getFormatProperties(), this.encoding.getSelectedEncoding(), this.getFormatProperties().getEncoding()));
        }
        // True whether or not a command was added.
        return true;
    }
}

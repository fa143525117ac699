/*
 * Abstract base composite for editors of mapping format properties. It holds the event bus, the
 * flow, the metadata accessor and the format properties being edited. open checks the accessor,
 * stores it with its properties and then calls the refreshUI hook, so subclasses can fill their
 * widgets. Subclasses supply save, which adds their changes to a compound command passed in by the
 * caller.
 */
package com.garletia.mule.datamapper.ui.editor.properties;

import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IEncodingPropertyAware;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatMetadataFactory;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;
import com.garletia.mule.datamapper.ui.wizard.IMetadataFactoryAccessor;
import com.garletia.mule.datamapper.ui.wizard.IMuleProjectAccessor;

import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.mule.tooling.core.model.IMuleApplicationProject;
import org.mule.tooling.core.model.IMuleProject;
import org.mule.tooling.core.model.MuleProjectKind;
import org.mule.tooling.utils.eventbus.EventBus;

public abstract class AbstractPropertiesEditor<T extends IMappingFormatProperties> extends Composite implements IMappingFormatPropertiesEditor {

    private EventBus bus;
    private T formatProperties;
    private Text type;
    private IDataMapperFlow flow;
    /**
     * Set and read only through its accessors; nothing in this class changes it.
     */
    private boolean metadataModified;
    private IMetadataAccessor<T> metadataAccessor;

    public AbstractPropertiesEditor(Composite parent, int style, IDataMapperFlow flow, EventBus bus) {
        super(parent, style);
        // Bus and flow are stored before createControls runs, so an override can already use
        // getBus and getFlow. Java runs that override before the subclass's own field initializers
        // and constructor body.
        this.setBus(bus);
        this.setFlow(flow);
        createControls(new WidgetUtils());
    }

    /**
     * Returns a new accessor on each call; getMuleProject reads getFlow at call time, so it
     * follows a later setFlow. It adapts the flow's project to the application kind and casts the
     * result.
     */
    public IMuleProjectAccessor getMuleProjectAccessor() {
        return new IMuleProjectAccessor() {

            @Override
            public IMuleApplicationProject getMuleProject() {
                return (IMuleApplicationProject) MuleProjectKind.APPLICATION.adapt(getFlow().getMuleProject());
            }

            @Override
            public void setMuleProject(IMuleProject project) {

            }

            @Override
            public IDataMapperFlow createDataMapperFlow() {
                return null;
            }
        };

    }

    public void setMetadataModified(boolean metadataModified) {
        this.metadataModified = metadataModified;
    }

    public boolean isMetadataModified() {
        return this.metadataModified;
    }

    @Override
    public Composite asComposite() {
        return this;
    }

    /**
     * Like the project accessor, this looks up the factory from the current flow each time it is
     * asked, not when the accessor is made.
     */
    public IMetadataFactoryAccessor getMetadataFactoryAccessor() {
        return new IMetadataFactoryAccessor() {

            @Override
            public IMappingFormatMetadataFactory getMetadataFactory() {
                return getFlow().getMetadataFactory();
            }
        };
    }

    public IMetadataAccessor<T> getMetadataAccessor() {
        return metadataAccessor;
    }

    /**
     * Both checks throw without a message. The accessor is stored and setNodeInfo runs before
     * refreshUI, so the hook sees the new accessor and properties.
     */
    public void open(IMetadataAccessor<T> metadataAccessor) {
        if (metadataAccessor == null) {
            throw new IllegalArgumentException();
        }
        if (metadataAccessor.getMappingFormatProperties() == null) {
            throw new IllegalArgumentException();
        }
        this.setMetadataAccessor(metadataAccessor);
        setNodeInfo(metadataAccessor.getMappingFormatProperties());
        refreshUI();
    }

    /**
     * Does nothing here; subclasses override it to copy the format properties into their widgets
     * after open.
     */
    public void refreshUI() {
    }

    private void setMetadataAccessor(IMetadataAccessor<T> metadataAccessor) {
        this.metadataAccessor = metadataAccessor;

    }

    /**
     * Two columns with 5 pixels between them; the FILL_BOTH layout data takes effect only when the
     * parent uses a GridLayout.
     */
    protected void createControls(WidgetUtils widgetUtils) {
        GridLayout layout = new GridLayout(2, false);
        layout.horizontalSpacing = 5;
        setLayout(layout);
        setLayoutData(new GridData(GridData.FILL_BOTH));
        setFocus();
    }

    /**
     * Only valid after open, since metadataAccessor is null until then.
     */
    protected String[] getDictionaryKeys() {
        return metadataAccessor.getDictionaries();
    }

    /**
     * Copies the encoding from readInfo into the view.
     */
    public void refreshEncoding(EncodingView encoding, IEncodingPropertyAware readInfo) {
        encoding.setEncodingComponent(readInfo.getEncoding());
    }

    public void setNodeInfo(T formatProperties) {
        this.formatProperties = formatProperties;
    }

    public T getFormatProperties() {
        return formatProperties;
    }

    public void setType(Text type) {
        this.type = type;
    }

    public Text getType() {
        return type;
    }

    @Override
    public abstract boolean save(CompoundCommand compoundCommand);

    public void setFlow(IDataMapperFlow flow) {
        this.flow = flow;
    }

    public IDataMapperFlow getFlow() {
        return flow;
    }

    public void setBus(EventBus bus) {
        this.bus = bus;
    }

    public EventBus getBus() {
        return bus;
    }
}

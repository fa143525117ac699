/*
 * Lays out a four-column form for a tree metadata root: a labelled name text field, a labelled
 * read-only type combo wrapped in a ComboViewer, and a "Children fields" group holding a
 * TreeMetadataEditor with a 300-pixel height hint. The constructor sets the layout and builds the
 * controls, so subclass overrides of createLayout, createControl or createCombo run before that
 * subclass's own field initializers. The getters hand the widgets to callers, which fill and read
 * them.
 */
package com.garletia.mule.datamapper.ui.wizard;

import com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataEditor;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

public class DefaultTreeMetadataEditor extends Composite {

    private Text name;
    private ComboViewer type;
    private TreeMetadataEditor childrenFields;

    public DefaultTreeMetadataEditor(Composite parent, int style) {
        super(parent, style);
        this.setLayout(createLayout());
        createControl(this);
    }

    protected GridLayout createLayout() {
        return new GridLayout(4, false);
    }

    protected void createControl(Composite parent) {

        WidgetUtils widgetUtils = new WidgetUtils();

        name = widgetUtils.createComponentWithLabel(Text.class, parent, "Name", "Name of the root element", SWT.BORDER);
        createCombo(parent, widgetUtils);
        Group childrenFieldsContainer = new Group(parent, SWT.NONE);
        GridData gridData = new GridData(GridData.FILL_BOTH);
        // Spans every column of the four-column layout so the children group takes a full row.
        gridData.horizontalSpan = 4;
        gridData.heightHint = 300;
        childrenFieldsContainer.setLayoutData(gridData);
        childrenFieldsContainer.setText("Children fields");
        childrenFieldsContainer.setLayout(new GridLayout());
        this.childrenFields = new TreeMetadataEditor(childrenFieldsContainer, SWT.NONE);
        childrenFields.setLayoutData(new GridData(GridData.FILL_BOTH));

    }

    protected void createCombo(Composite parent, WidgetUtils widgetUtils) {
        Combo comboType = widgetUtils.createComponentWithLabel(Combo.class, parent, "Type", "Type of the root element", SWT.READ_ONLY);
        // Only the viewer is kept; the underlying Combo stays reachable through
        // getType().getCombo().
        this.type = new ComboViewer(comboType);

    }

    public Text getNameLabel() {
        return this.name;
    }

    public ComboViewer getType() {
        return this.type;
    }

    public TreeMetadataEditor getChildrenFields() {
        return this.childrenFields;
    }

}

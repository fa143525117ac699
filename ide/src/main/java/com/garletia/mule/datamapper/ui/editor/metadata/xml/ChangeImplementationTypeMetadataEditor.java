/*
 * Dialog body holding one labelled "Type" combo in a two-column grid. The presenter fills it and
 * reads the user's choice through the ComboViewer that getSubTypes returns.
 */
package com.garletia.mule.datamapper.ui.editor.metadata.xml;

import com.garletia.mule.datamapper.ui.utils.WidgetUtils;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;

public class ChangeImplementationTypeMetadataEditor extends Composite {

    private ComboViewer subTypes;

    public ChangeImplementationTypeMetadataEditor(Composite parent, int style) {
        super(parent, style);
        setLayout(new GridLayout(2, false));
        createControl(this);
    }

    private void createControl(Composite parent) {
        WidgetUtils widgetUtils = new WidgetUtils();

        // Placed by WidgetUtils next to its "Type: " label in the parent's two-column grid.
        Combo subTypesCombo = widgetUtils.createComponentWithLabel(Combo.class, parent, "Type: ");
        this.subTypes = new ComboViewer(subTypesCombo);
    }

    public ComboViewer getSubTypes() {
        return subTypes;
    }
}

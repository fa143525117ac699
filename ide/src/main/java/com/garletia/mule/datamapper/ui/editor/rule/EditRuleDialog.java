/*
 * Reuses the rule editor dialog for changing an existing rule, replacing only the title-area text
 * and the window title. All fields, validation and results come from the parent dialog.
 */
package com.garletia.mule.datamapper.ui.editor.rule;

import com.garletia.mule.datamapper.ui.editor.treeeditor.IXPathContextProvider;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;

import org.eclipse.swt.widgets.Shell;
import org.mule.tooling.utils.eventbus.EventBus;

public class EditRuleDialog extends MetadataRuleEditorDialog {
    private static final String DIALOG_TITLE = "Edit xpath rule";
    private static final String DIALOG_DESCRIPTION = "Edit rule";

    public EditRuleDialog(Shell parentShell, IDataMapperFlow flow, IXPathContextProvider contextProvider, IMetadataAssociation association, EventBus bus) {
        super(parentShell, flow, contextProvider, association, bus);
    }

    /**
     * Replaces the parent's creation wording in the title area.
     */
    @Override
    protected String getTitleText() {
        return DIALOG_TITLE;
    }

    @Override
    protected String getShellText() {
        return DIALOG_DESCRIPTION;
    }
}

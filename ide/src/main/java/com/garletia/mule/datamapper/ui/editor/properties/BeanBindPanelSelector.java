/*
 * Dialog that asks for a source class and a bind class, each typed in or picked from a search over
 * the workspace's Java types. OK is accepted only when both fields are non-empty, and it builds a
 * MappingBinding from the two names. The caller reads getBind after the dialog has returned OK.
 */
package com.garletia.mule.datamapper.ui.editor.properties;

import com.tordarel.commons.utils.StringUtils;
import com.garletia.mule.datamapper.ui.graph.impl.MappingBinding;

import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.eclipse.ui.dialogs.SelectionDialog;

public class BeanBindPanelSelector extends TitleAreaDialog {

    private Text sourceClass;
    private Text bindClass;
    private MappingBinding bind;

    /**
     * Protected, so only classes in this package or subclasses can create the dialog.
     */
    protected BeanBindPanelSelector(Shell parentShell) {
        super(parentShell);
    }

    @Override
    protected Control createDialogArea(Composite container) {
        setTitle("Select Binding");
        setMessage("Specify the binding class that is going to be used during the mapping.");
        Composite sourceContainer = new Composite(container, SWT.NONE);
        // Three columns per row: a label, the text field and the "..." button added by
        // createClassSelector.
        sourceContainer.setLayout(new GridLayout(3, false));
        sourceContainer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        new Label(sourceContainer, SWT.NONE).setText("Source Class : ");
        sourceClass = new Text(sourceContainer, SWT.BORDER);
        sourceClass.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        createClassSelector(sourceContainer, sourceClass);
        new Label(sourceContainer, SWT.NONE).setText("Bind Class : ");
        bindClass = new Text(sourceContainer, SWT.BORDER);
        bindClass.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        createClassSelector(sourceContainer, bindClass);
        return super.createDialogArea(container);
    }

    /**
     * The button fills the third cell of the current row. targetField is final so the anonymous
     * listener can write the chosen class name into it.
     */
    private void createClassSelector(Composite container, final Text targetField) {
        Button open = new Button(container, SWT.NONE);
        open.setText("...");
        open.addSelectionListener(new SelectionListener() {

            @Override
            public void widgetSelected(SelectionEvent e) {
                try {
                    // 6: search scope flags for the type selection dialog
                    SelectionDialog dialog = JavaUI.createTypeDialog(getShell(), PlatformUI.getWorkbench().getProgressService(),
                            SearchEngine.createWorkspaceScope(), 6, false);
                    // Only the first selected type is used; if the user cancels or selects
                    // nothing, the field keeps its text.
                    if (dialog.open() == Window.OK) {
                        Object[] types = dialog.getResult();
                        if (types != null && types.length > 0) {
                            IType type = (IType) types[0];
                            targetField.setText(type.getFullyQualifiedName());
                        }
                    }
                } catch (JavaModelException e1) {
                    // If the type dialog cannot be created, the trace is printed and the field
                    // stays as it was.
                    e1.printStackTrace();
                }
            }

            @Override
            public void widgetDefaultSelected(SelectionEvent e) {

            }
        });
    }

    @Override
    protected void okPressed() {
        // If either field is empty, the error appears in the title area and super.okPressed is not
        // called, so the dialog stays open and bind keeps its earlier value.
        if (StringUtils.isEmpty(sourceClass.getText()) || StringUtils.isEmpty(bindClass.getText())) {
            setMessage("Source Class and Bind Class can not be empty", IMessageProvider.ERROR);
        } else {
            bind = new MappingBinding(sourceClass.getText(), bindClass.getText());
            super.okPressed();
        }
    }

    /**
     * Null unless OK was accepted with both class names filled in.
     */
    public MappingBinding getBind() {
        return bind;
    }
}

/*
 * A two-column row holding a text field for a class name and a browse button. The text field is
 * the only store of the value, read and written through the class definition accessors, and
 * pressing the button runs pickClass.
 */
package com.garletia.mule.datamapper.ui.editor.properties;

import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.ui.IJavaElementSearchConstants;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.events.MouseListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class ClassChooserComposite extends Composite
{

    private final Text text;
    private Button    browse;

    public ClassChooserComposite(Composite parent, int style)
    {
        super(parent, style);
        // Two columns of unequal width: the text field grows with the row and the button keeps its
        // natural size.
        setLayout(new GridLayout(2, false));
        setLayoutData(new GridData(GridData.HORIZONTAL_ALIGN_FILL));
        text = new Text(this, SWT.BORDER);
        text.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
        browse = new Button(this, SWT.PUSH);
        browse.setText("...");
        browse.addMouseListener(new MouseListener()
        {

            @Override
            public void mouseDoubleClick(MouseEvent e)
            {
            }

            @Override
            public void mouseDown(MouseEvent e)
            {
                // Runs on mouse press; double click and release do nothing.
                pickClass();
            }

            @Override
            public void mouseUp(MouseEvent e)
            {
            }
        });
    }


    @Override
    public void setEnabled(boolean enabled)
    {
        // Children are set explicitly so the button and the text both take the row's enabled
        // state.
        super.setEnabled(enabled);
        browse.setEnabled(enabled);
        text.setEnabled(enabled);
    }

    protected void pickClass()
    {
        try
        {
            // Builds a JDT type dialog over the whole workspace that lists classes only, with
            // single selection; a JavaModelException is printed and not rethrown.
            JavaUI.createTypeDialog(getShell(), PlatformUI.getWorkbench().getProgressService(), SearchEngine.createWorkspaceScope(), IJavaElementSearchConstants.CONSIDER_CLASSES, false);
        }
        catch (JavaModelException e)
        {
            e.printStackTrace();
        }
    }

    public void setClassDefinition(String klass)
    {
        // SWT Text rejects null, so a null class name shows as an empty field.
        text.setText(klass == null ? "" : klass);
    }

    public String getClassDefinition()
    {
        return text.getText();
    }

}

package com.garletia.mule.datamapper.ui.widget;

import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.ui.IJavaElementSearchConstants;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.dialogs.SelectionDialog;

import com.garletia.mule.datamapper.ui.Activator;

/**
 * A class name field with a button that opens the Java type selection dialog.
 */
public class ClassSelectorComposite extends Composite {

	/**
	 * Holds the chosen or typed class name; getSelectedClassName returns it trimmed.
	 */
	private final Text className;

	public ClassSelectorComposite(Composite parent, int style) {
		super(parent, style);
		GridLayout layout = new GridLayout(2, false);
		// Zero margins keep the field and button flush with the composite's edges.
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		setLayout(layout);
		className = new Text(this, SWT.BORDER);
		className.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		Button browse = new Button(this, SWT.PUSH);
		browse.setText("...");
		browse.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				selectClass();
			}
		});
	}

	protected void selectClass() {
		try {
			// The search covers the whole workspace, and the last argument false allows only one
			// selection.
			SelectionDialog dialog = JavaUI.createTypeDialog(getShell(), null, SearchEngine.createWorkspaceScope(),
					IJavaElementSearchConstants.CONSIDER_CLASSES_AND_INTERFACES, false);
			dialog.setTitle("Select class");
			// A cancelled dialog or an empty result leaves the field unchanged.
			if (dialog.open() == Window.OK && dialog.getResult().length > 0) {
				className.setText(((IType) dialog.getResult()[0]).getFullyQualifiedName());
			}
		} catch (JavaModelException e) {
			// On failure the error is logged and the field keeps its current text.
			Activator.logError("Could not open the class selection dialog", e);
		}
	}

	public String getSelectedClassName() {
		return className.getText().trim();
	}

	public void setSelectedClassName(String name) {
		className.setText(name == null ? "" : name);
	}
}

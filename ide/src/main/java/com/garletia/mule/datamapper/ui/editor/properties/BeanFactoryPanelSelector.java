/*
 * Modal dialog that asks for a source class and a factory class, each typed into a text field or
 * picked through a workspace type search button. OK only closes the dialog when both fields are
 * non-empty; it then builds a MappingFactory from them, which getMappingFactory returns
 * afterwards. While either field is empty the dialog stays open with an error message in the title
 * area, and after Cancel the factory stays null.
 */
package com.garletia.mule.datamapper.ui.editor.properties;

import com.tordarel.commons.utils.StringUtils;
import com.garletia.mule.datamapper.ui.graph.impl.MappingFactory;

import org.eclipse.jdt.core.IType;
import org.eclipse.jdt.core.JavaModelException;
import org.eclipse.jdt.core.search.SearchEngine;
import org.eclipse.jdt.ui.JavaUI;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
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

public class BeanFactoryPanelSelector extends TitleAreaDialog {

	private Text sourceClass;
	private Text factoryClass;

	private MappingFactory mappingFactory;

	protected BeanFactoryPanelSelector(Shell parentShell) {
		super(parentShell);
	}

	/**
	 * Each row of the three-column grid holds a label, a text field that stretches horizontally
	 * and a browse button: one row for the source class and one for the factory class.
	 */
	@Override
	protected Control createDialogArea(Composite container) {
		setTitle("Select Factory Class");
		setMessage("Specify the factory class that is going to be used during the mapping.");
		Composite sourceContainer = new Composite(container, SWT.NONE);
		sourceContainer.setLayout(new GridLayout(3, false));
		final GridData mainGreaDatad = new GridData(GridData.FILL_BOTH);
		sourceContainer.setLayoutData(mainGreaDatad);
		new Label(sourceContainer, SWT.NONE)
				.setText("Source Class : ");
		sourceClass = new Text(sourceContainer, SWT.BORDER);
		final GridData grid2Data = new GridData(GridData.FILL_HORIZONTAL);
		sourceClass.setLayoutData(grid2Data);
		BeanFactoryPanelSelector.this.createClassSelector(sourceContainer,
				sourceClass);

		new Label(sourceContainer, SWT.NONE)
				.setText("Factory Class : ");
		factoryClass = new Text(sourceContainer, SWT.BORDER);
		final GridData grid3Data = new GridData(GridData.FILL_HORIZONTAL);
		factoryClass.setLayoutData(grid3Data);
		BeanFactoryPanelSelector.this.createClassSelector(sourceContainer,
				factoryClass);

		return super.createDialogArea(container);
	}

	/**
	 * Adds a "..." button after targetField. Pressing it opens the JDT type selection dialog over
	 * the whole workspace, and on OK the first chosen type's fully qualified name replaces the
	 * field's text. Cancel or an empty result leaves the field as it was.
	 */
	private void createClassSelector(Composite container,
			final Text targetField) {
		final Button open = new Button(container, SWT.NONE);
		open.setText("...");
		open.addSelectionListener(new SelectionListener() {

			@Override
			public void widgetSelected(SelectionEvent e) {
				try {
					SelectionDialog dialog = JavaUI.createTypeDialog(getShell(),
							PlatformUI.getWorkbench().getProgressService(),
							SearchEngine.createWorkspaceScope(),
							6, false);
					if (dialog.open() == Dialog.OK) {
						Object[] types = dialog.getResult();
						if (types != null && types.length > 0) {
							IType type = (IType) types[0];
							targetField.setText(type
									.getFullyQualifiedName());
						}
					}
				} catch (JavaModelException e1) {
					// If the type dialog cannot be created, the error is only printed and the
					// field keeps its text.
					e1.printStackTrace();
				}
			}

			@Override
			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});

	}

	/**
	 * Validates before closing: if either field is empty, an error message is set and the method
	 * returns without calling super, so the dialog stays open.
	 */
	@Override
	protected void okPressed() {
		if (StringUtils.isEmpty(sourceClass.getText())
				|| StringUtils.isEmpty(factoryClass.getText())) {
			setMessage("Source Class and Factory Class can not be empty",
					IMessageProvider.ERROR);
			return;
		}
		// Built only after validation passes, so getMappingFactory is non-null exactly when the
		// dialog closed through OK.
		this.mappingFactory = new MappingFactory(sourceClass.getText(),
				factoryClass.getText());
		super.okPressed();
	}

	public MappingFactory getMappingFactory() {
		return mappingFactory;
	}

}

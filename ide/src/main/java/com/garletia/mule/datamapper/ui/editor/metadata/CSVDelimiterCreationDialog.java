/*
 * Dialog that asks for a custom CSV delimiter and stores it only when OK is pressed with non-blank
 * text. Callers can preset a value with setDelimiter before opening, since createDialogArea copies
 * it into the text field. After the dialog returns OK, they read the value back with getDelimiter.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.FocusAdapter;
import org.eclipse.swt.events.FocusEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

public class CSVDelimiterCreationDialog extends TitleAreaDialog {

	private Text delimiterField;
	private String delimiter = "";

	public CSVDelimiterCreationDialog(Shell parentShell) {
		super(parentShell);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		parent = (Composite) super.createDialogArea(parent);

		setTitle("Custom CSV Delimiter");

		Composite textPanel = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		textPanel.setLayout(layout);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		textPanel.setLayoutData(layoutData);

		Label label = new Label(textPanel, SWT.NONE);
		label.setText("Delimiter");
		delimiterField = new Text(textPanel, SWT.BORDER);
		GridData textLayoutData = new GridData(GridData.FILL_BOTH);
		delimiterField.setLayoutData(textLayoutData);
		delimiterField.addFocusListener(new FocusAdapter() {
			@Override
			public void focusGained(FocusEvent e) {
				setMessage("Type the custom delimiter for the CSV.", IMessageProvider.INFORMATION);
			}
		});
		// A null delimiter is shown as an empty field.
		delimiterField.setText(getDelimiter() == null ? "" : getDelimiter());

		return parent;
	}
	
	@Override
	protected void okPressed() {
		// Text that trims to nothing, such as a lone space or tab, keeps the dialog open with a
		// warning and returns focus to the field; accepted text is stored untrimmed, so " ; "
		// keeps its spaces.
		if (delimiterField.getText().trim().isEmpty()) {
			setMessage("Type the custom delimiter for the CSV.", IMessageProvider.WARNING);
			delimiterField.setFocus();
		}
		else {
			setDelimiter(delimiterField.getText());
			// The value is stored before super.okPressed closes the dialog with the OK code.
			super.okPressed();
		}
	}

	public void setDelimiter(String delimiter) {
		this.delimiter = delimiter;
	}

	public String getDelimiter() {
		return delimiter;
	}

}

/*
 * Lets the user choose an ErrorPolicy from a read-only combo and, only when CONTROLLED is chosen,
 * a max error count in a spinner shown beside its label. The chosen policy and count live in two
 * fields that callers read and write through the getters and setters. The combo and spinner
 * listeners write those fields as the user edits, and refresh copies the fields back into the
 * widgets. Picking any policy other than CONTROLLED hides the count row and resets the count to 0.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.garletia.mule.datamapper.ui.graph.ErrorPolicy;
import com.onpositive.ide.ui.ControlDecoration;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Spinner;

public class ErrorPolicyEditor extends Composite {
	
	private Label errorPolicyLabel;
	private ComboViewer errorPolicyViewer;
	private Label maxErrorCountLabel;
	private Spinner maxErrorCountViewer;
	/**
	 * Model values returned by the getters; the widget listeners update them, and refresh pushes
	 * them back into the widgets.
	 */
	private ErrorPolicy selectedPolicy;
	private int selectedMaxErrorCount;

	public ErrorPolicyEditor(Composite parent) {
		super(parent, 8);
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.horizontalSpacing = 0;
		gridLayout.marginWidth = 0;
		this.setLayout(gridLayout);
		// The defaults must be set before createControl, because createControl ends with refresh,
		// which reads these fields to fill the widgets.
		this.selectedPolicy = ErrorPolicy.STRICT;
		this.selectedMaxErrorCount = 0;
		createControl(this);
	}

	protected void createControl(Composite parent) {
		this.errorPolicyLabel = new Label(parent, 4);
		this.errorPolicyLabel.setText("Error Policy");
		ControlDecoration decoration = new ControlDecoration(errorPolicyLabel, SWT.RIGHT | SWT.TOP);
		decoration.setDescriptionText("STRICT: This error policy is set by default. It means that data parsing stops if a record field with an incorrect value or format is read. Next processing is aborted.\n\nCONTROLLED: This error policy means that every error is logged, but incorrect records are skipped and data parsing continues. You can set a max count of records to be skipped. \n\nLENIENT: This error policy means that incorrect records are only skipped and data parsing continues.");
		decoration.setImage(FieldDecorationRegistry.getDefault().getFieldDecoration("DEC_INFORMATION").getImage());
		GridData labelLayoutData = new GridData(32, 1, false, false, 1, 1);
		labelLayoutData.verticalIndent = 5;
		this.errorPolicyLabel.setLayoutData(labelLayoutData);
		Combo delimiterCombo = new Combo(parent, SWT.READ_ONLY);
		GridData comboLayoutData = new GridData(GridData.FILL_HORIZONTAL);
		comboLayoutData.horizontalIndent = 5;
		delimiterCombo.setLayoutData(comboLayoutData);
		this.errorPolicyViewer = new ComboViewer(delimiterCombo);
		// ArrayContentProvider lets refresh pass the ErrorPolicy.values() array straight in as the
		// viewer input.
		this.errorPolicyViewer.setContentProvider(new ArrayContentProvider());
		this.errorPolicyViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				// The policy is stored first because isControlled reads the stored field; the
				// count row is then shown only for CONTROLLED, and switching to STRICT or LENIENT
				// resets the count to 0.
				setSelectedPolicy((ErrorPolicy) ((IStructuredSelection) event.getSelection()).getFirstElement());
				modifyMaxErrorCountVisibility(isControlled());
			}
		});
		
		this.maxErrorCountLabel = new Label(parent, 4);
		this.maxErrorCountLabel.setText("Max error count");
		this.maxErrorCountViewer = new  Spinner (parent, SWT.BORDER);
		// Sets selection 0, minimum 0, maximum Integer.MAX_VALUE, no decimal digits, and a step
		// and page step of 1.
		this.maxErrorCountViewer.setValues(0, 0, Integer.MAX_VALUE, 0, 1, 1);
		this.maxErrorCountViewer.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.maxErrorCountViewer.setToolTipText("Max error count to be skipped in Controlled Error Policy. To unlimited count set it to 0(zero)");
		this.maxErrorCountViewer.addModifyListener(new ModifyListener() {
			
			@Override
			public void modifyText(ModifyEvent e) {
				String string = ErrorPolicyEditor.this.maxErrorCountViewer.getText();
				try {
				    // If parsing fails, the text turns red and the stored count keeps its last
				    // parsed value; for example, typing "12a" after "12" leaves 12 stored. A later
				    // valid entry restores the default colour.
				    int value = Integer.parseInt(string);
				    ErrorPolicyEditor.this.maxErrorCountViewer.setForeground(null);
				    ErrorPolicyEditor.this.setSelectedMaxErrorCount(value);
				} catch (NumberFormatException ex) {
					ErrorPolicyEditor.this.maxErrorCountViewer.setForeground(ErrorPolicyEditor.this.getDisplay().getSystemColor(SWT.COLOR_RED));
				}
			}
		});

		// Runs last because it touches the combo, the spinner and the max-count label, which must
		// all exist by this point.
		refresh();
	}

	private boolean isControlled() {
		if (this.selectedPolicy == ErrorPolicy.CONTROLLED) {
			return true;
		}
		
		return false;
	}

	/**
	 * Hiding the row also zeroes both the stored count and the spinner, so a count entered under
	 * an earlier CONTROLLED choice does not carry over to another policy.
	 */
	private void modifyMaxErrorCountVisibility(boolean isVisible) {
		this.maxErrorCountLabel.setVisible(isVisible);
		if (!isVisible) {
			this.selectedMaxErrorCount = 0;
			this.maxErrorCountViewer.setSelection(0);
		}
		this.maxErrorCountViewer.setVisible(isVisible);
	}

	public void refresh() {
		// The input is set before the selection because the viewer can only select an element that
		// is in its input.
		this.errorPolicyViewer.setInput(ErrorPolicy.values());
		this.errorPolicyViewer.setSelection(new StructuredSelection(this.selectedPolicy));
		this.maxErrorCountViewer.setSelection(this.selectedMaxErrorCount);
		modifyMaxErrorCountVisibility(isControlled());
	}

	/**
	 * Only CONTROLLED looks at the spinner text; under any other policy the editor is valid
	 * whatever the spinner shows.
	 */
	public boolean isValid() {
		if (isControlled() && !StringUtils.isNumeric(maxErrorCountViewer.getText())) {
			return false;
		}
		
		return true;
	}

	public ErrorPolicy getSelectedPolicy() {
		return selectedPolicy;
	}

	public void setSelectedPolicy(ErrorPolicy selectedPolicy) {
		// Stores the value only; the combo does not change until the next refresh.
		this.selectedPolicy = selectedPolicy;
	}

	public int getSelectedMaxErrorCount() {
		return selectedMaxErrorCount;
	}

	public void setSelectedMaxErrorCount(int selectedMaxErrorCount) {
		this.selectedMaxErrorCount = selectedMaxErrorCount;
	}
}

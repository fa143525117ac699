/*
 * Adds to the JFace progress dialog an advice label and an extra button, both hidden at first and
 * shown later by the caller on the UI thread. Pressing the button sets doFilter and then cancels
 * the progress monitor. After run returns, the caller reads isDoFilter to tell this choice apart
 * from a plain cancel. The label is built in createDialogArea, and the button is placed ahead of
 * the standard buttons in createButtonsForButtonBar.
 */
package com.garletia.mule.datamapper.ui.editor;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Cursor;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;

public class AdviceFilterProgressMonitorDialog extends ProgressMonitorDialog {

    /**
     * Read only when createDialogArea builds the label, so a setAdviceText call after that leaves
     * the shown text unchanged.
     */
    private String adviceText = "Due to a large number of elements in the map, it will take a long time to complete.\nTo improve speed, add a filter to limit the number of elements.";
    protected Button cancelAndFilter;
    protected boolean operationCancelableAndFilterState = false;

    private Label filterAdviceLabel;
    private boolean doFilter = false;

	public static int CANCEL_AND_FILTER_ID = 722;


	public AdviceFilterProgressMonitorDialog(Shell parent) {
		super(parent);
	}

	public AdviceFilterProgressMonitorDialog(Shell parentShell2,
			String adviceText) {
		this(parentShell2);
		this.adviceText = adviceText;
	}

	protected void createCancelAndFilterButton(Composite parent) {
		cancelAndFilter = createButton(parent, CANCEL_AND_FILTER_ID,
				"Cancel and filter", false);
		// Reuses the dialog's arrowCursor field and creates it only if it is still unset, so the
		// button keeps an arrow cursor while the shell shows a busy one.
		if (arrowCursor == null) {
			arrowCursor = new Cursor(cancelAndFilter.getDisplay(), SWT.CURSOR_ARROW);
		}
		cancelAndFilter.setCursor(arrowCursor);
		cancelAndFilter.addSelectionListener(new SelectionListener() {

			public void widgetSelected(SelectionEvent e) {
				// Set before cancelling, so the flag is already true by the time the caller sees
				// the cancellation.
				AdviceFilterProgressMonitorDialog.this.setDoFilter(true);


				IProgressMonitor progressMonitor = getProgressMonitor();
				progressMonitor.setCanceled(true);
			}

			public void widgetDefaultSelected(SelectionEvent e) {
			}
		});
		// The button stays hidden until it is explicitly enabled.
		setOperationCancelAndFilterButtonEnabled(false);
	}
	/**
	 * Before the button bar exists, or after the button is disposed, only the field changes.
	 */
	public void setOperationCancelAndFilterButtonEnabled(boolean b) {
		operationCancelableAndFilterState = b;
		if (cancelAndFilter != null && !cancelAndFilter.isDisposed()) {
			cancelAndFilter.setVisible(b);
			cancelAndFilter.setEnabled(b);
		}
	}

	@Override
	protected void createButtonsForButtonBar(Composite parent) {
		createCancelAndFilterButton(parent);
		super.createButtonsForButtonBar(parent);
	}

	public void showFilterAdviceLabel() {
		// Needs createDialogArea to have run, because the label is null before that.
		filterAdviceLabel.setVisible(true);
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Control control = super.createDialogArea(parent);
		// Added to parent, spanning two grid columns, with a 50-pixel height hint to leave room
		// for the wrapped text.
		filterAdviceLabel = new Label(parent, SWT.LEFT | SWT.WRAP);
		filterAdviceLabel.setText(adviceText);
		filterAdviceLabel.setFont(parent.getFont());
		filterAdviceLabel.setVisible(false);
		GridDataFactory.fillDefaults().span(2, 1).align(SWT.BEGINNING, SWT.CENTER).hint(SWT.DEFAULT, 50).applyTo(filterAdviceLabel);

		return control;
	}


	/**
	 * The cancel-and-filter button was pressed. Disable the button and
	 * cancel the progress monitor.
	 */
	protected void cancelAndFilterPressed() {
		cancelAndFilter.setEnabled(false);
		cancelPressed();
	}

	public boolean isDoFilter() {
		return doFilter;
	}

	public void setDoFilter(boolean doFilter) {
		this.doFilter = doFilter;
	}

	public String getAdviceText() {
		return adviceText;
	}

	public void setAdviceText(String adviceText) {
		this.adviceText = adviceText;
	}
}

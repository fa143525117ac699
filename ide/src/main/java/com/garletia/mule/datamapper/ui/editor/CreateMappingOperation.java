/*
 * Runs the input/output page's finish step in a forked, cancelable JFace progress dialog and
 * reports whether it completed. A user cancel, an interrupt or an error each make execute return
 * false. Only errors are shown to the user, through showGenerationError, which the filterable
 * subclass also calls.
 */
package com.garletia.mule.datamapper.ui.editor;

import com.garletia.mule.datamapper.ui.utils.ObjectHolder;
import com.garletia.mule.datamapper.ui.wizard.InputOutputSelectionPage;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CancellationException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.swt.widgets.Shell;
import org.mule.tooling.ui.widgets.util.WidgetUtils;

public class CreateMappingOperation {

	/**
	 * Protected so the filterable subclass can build its own dialog over the same shell and page.
	 */
	protected Shell parentShell;
	protected InputOutputSelectionPage inputOutputSelectionPage;

	public CreateMappingOperation(Shell parentShell, InputOutputSelectionPage inputOutputSelectionPage) {
		this.parentShell = parentShell;
		this.inputOutputSelectionPage = inputOutputSelectionPage;
	}

	public boolean execute() {
		final ObjectHolder<Boolean> canceled = new ObjectHolder<Boolean>(false);
		final ProgressMonitorDialog progressMonitorDialog = new ProgressMonitorDialog(parentShell);
		progressMonitorDialog.setCancelable(true);
		progressMonitorDialog.setOpenOnRun(true);
		try {
			// run blocks the caller until the runnable returns and keeps the UI responsive
			// meanwhile.
			progressMonitorDialog.run(true, true, new IRunnableWithProgress() {
				public void run(final IProgressMonitor monitor) throws InvocationTargetException, InterruptedException {
					try {
						inputOutputSelectionPage.onFinish(monitor);
					} catch (CancellationException e) {
						canceled.set(true);
					}
				}
			});
		} catch (InvocationTargetException e) {
			showGenerationError(e);
			// Marked as canceled so the caller gets false after the message is shown.
			canceled.set(true);
		} catch (InterruptedException e) {
			canceled.set(true);
		}
		
		if (!canceled.get()) {
			// It was completed. Just add if everything was ok
			return true;
		}
		
		return false;
	}

	/**
	 * Shows the error that the mapping generation ended with.
	 */
	protected static void showGenerationError(InvocationTargetException e) {
		// Shows the wrapped cause rather than the InvocationTargetException itself.
		WidgetUtils.showException("Error while generating the mapping", "An error occurred while trying to generating the mapping", e.getTargetException());
	}
}

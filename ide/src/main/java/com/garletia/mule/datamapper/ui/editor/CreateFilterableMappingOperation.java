/*
 * Runs mapping generation under an advice progress dialog. If the user cancels through its filter
 * button, it asks which XML elements to keep and runs again. Inside the forked runnable, a
 * single-thread scheduler fires a task after a delay. On the UI thread, that task shows the advice
 * and the button unless the shared done flag shows that generation has already ended. execute
 * calls itself after each filter choice, so the cycle ends only when generation completes, fails,
 * is cancelled plainly, or an element dialog is dismissed.
 */
package com.garletia.mule.datamapper.ui.editor;

import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.utils.ObjectHolder;
import com.garletia.mule.datamapper.ui.wizard.InputOutputSelectionPage;
import com.garletia.mule.datamapper.ui.wizard.XMLMetadataPropertiesPanel;
import com.garletia.mule.datamapper.ui.wizard.XMLSelectElementsDialog;

import java.lang.reflect.InvocationTargetException;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.xmlbeans.SchemaGlobalElement;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.operation.IRunnableWithProgress;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

public class CreateFilterableMappingOperation extends CreateMappingOperation {

	/**
	 * A run that ends in one second never shows the advice, because done is already true when the
	 * task fires.
	 */
	private static final int DELAY_IN_SECONDS_BEFORE_SHOWING_ADVICE = 2;

	public CreateFilterableMappingOperation(Shell parentShell, InputOutputSelectionPage inputOutputSelectionPage) {
		super(parentShell, inputOutputSelectionPage);
	}
	

	@Override
	public boolean execute() {
		final ObjectHolder<Boolean> canceled = new ObjectHolder<Boolean>(false);
		AdviceFilterProgressMonitorDialog progressMonitorDialog = new AdviceFilterProgressMonitorDialog(parentShell) {
			@Override
			protected void configureShell(Shell shell) {
				super.configureShell(shell);
				shell.setText("Creating Map");
			}
		};

		progressMonitorDialog.setCancelable(true);
		progressMonitorDialog.setOpenOnRun(true);
		progressMonitorDialog.setOperationCancelAndFilterButtonEnabled(false);

		final ObjectHolder<Boolean> done = new ObjectHolder<Boolean>();
		done.set(false);

		try {
			progressMonitorDialog.run(true, true, new IRunnableWithProgress() {
				public void run(final IProgressMonitor monitor) throws java.lang.reflect.InvocationTargetException, InterruptedException {

					// By default a delayed task still fires after shutdown, which is why the task
					// itself checks done.
					ScheduledExecutorService worker = Executors.newSingleThreadScheduledExecutor();
					try {
						// Shows the filter advice if the operation is still running after the delay
						Runnable task = new Runnable() {
							@Override
							public void run() {
								// This runs on the scheduler thread, so the widget changes are
								// posted to the UI thread.
								Display.getDefault().asyncExec(new Runnable() {
									@Override
									public void run() {
										if (!done.get()) {
											progressMonitorDialog.showFilterAdviceLabel();
											progressMonitorDialog.setOperationCancelAndFilterButtonEnabled(true);
										}
									}
								});
							}
						};

						worker.schedule(task, DELAY_IN_SECONDS_BEFORE_SHOWING_ADVICE, TimeUnit.SECONDS);
						inputOutputSelectionPage.onFinish( monitor);
		        
					} catch (CancellationException e) {
						canceled.set(true);
						// Because the runnable returns normally, execute learns of the cancel only
						// through the canceled flag.
						return;
					} finally {
						done.set(true);
						worker.shutdown();
					}
				}
			});
		} catch (InvocationTargetException e) {
			// Errors are reported as in the parent class, and the caller gets false.
			showGenerationError(e);
			return false;
		} catch (InterruptedException e) {
			return false;
		}


		// Errors and interrupts from run have already returned false, so they do not count as
		// success here.
		if (!canceled.get()) {
			// It was completed. Just add if everything was ok
			return true;
		}




		// True only when the cancel came from the advice button; a plain cancel falls through to
		// return false.
		final boolean filterEnabled = progressMonitorDialog.isDoFilter();
		if (filterEnabled) {

			if (inputOutputSelectionPage.getInputPropertiesPanel() instanceof XMLMetadataPropertiesPanel) {
				XMLMetadataPropertiesPanel inputPanel = (XMLMetadataPropertiesPanel) inputOutputSelectionPage.getInputPropertiesPanel();
				boolean successInput = setWhiteListedXMLElements(inputPanel);
				if (!successInput) {
					return false;
				}
			}

			if (inputOutputSelectionPage.getOuputPropertiesPanel() instanceof XMLMetadataPropertiesPanel) {
				XMLMetadataPropertiesPanel outputPanel = (XMLMetadataPropertiesPanel) inputOutputSelectionPage.getOuputPropertiesPanel();
				boolean successOutput = setWhiteListedXMLElements(outputPanel);
				if (!successOutput) {
					return false;
				}
			}

			// Retries in a fresh dialog with the new whitelists; another cancel through the filter
			// button repeats the prompts.
			return execute();
		}

		return false;
	}

	private boolean setWhiteListedXMLElements(XMLMetadataPropertiesPanel panel) {
		SchemaGlobalElement inputSelectedElement = panel.getSelectedElement();
		XPath[] whiteListedElements = panel.getWhiteListedElements();

		// Display.getCurrent is set only on the UI thread, so this must run there. On OK the
		// panel's whitelist is replaced and filtering is turned on; any other close returns false
		// and leaves the panel unchanged.
		XMLSelectElementsDialog dialog = new XMLSelectElementsDialog(Display.getCurrent().getActiveShell(), inputSelectedElement, whiteListedElements);
		if (dialog.open() == Window.OK) {
			XPath[] checkedElements = dialog.getCheckedElements();
			panel.setWhiteListedElements(checkedElements);
			panel.setFilterEnabled(true);
		} else {
			// cancel execution
			return false;
		}

		return true;
	}

}

/*
 * Background job that writes spreadsheet bytes to a fixed-name file in the temporary directory,
 * replacing any earlier one, then loads that file into a spreadsheet viewer by URL. Errors from
 * writing the file and from loading it into the viewer both become an ERROR status.
 */
package com.garletia.mule.datamapper.ui.preview;

import com.tordarel.gui.editors.spreadsheet.viewer.TabSpreadsheetViewer;
import com.garletia.mule.datamapper.ui.utils.UIUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;

/**
 * View the result in the spread sheet viewer.
 * 
 */
public class ShowXlsSpreadsheetJob extends Job {

	private byte[] content;
	private TabSpreadsheetViewer viewer;

	public ShowXlsSpreadsheetJob(byte[] file, TabSpreadsheetViewer viewer) {
		super("Loading Excell result");
		this.content = file;
		this.viewer = viewer;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		final File file = new File(FileUtils.getTempDirectory(), "excell.xls");
		try {
			if (file.exists()) {
				file.delete();
			}

			file.createNewFile();
			FileOutputStream output = new FileOutputStream(file);
			try {
				// The stream is closed in finally so a failed write does not leave the file handle
				// open.
				IOUtils.write(content, output);
			} finally {
				output.close();
			}
		} catch (FileNotFoundException e) {
			return new Status(IStatus.ERROR, "data-mapper-gui",
					"Could not load Excel file.", e);
		} catch (IOException e) {
			return new Status(IStatus.ERROR, "data-mapper-gui",
					"Could not load Excel file.", e);
		}

		// An anonymous Runnable cannot assign a local variable, so the viewer's exception is
		// passed back through this one-element array and checked once runAndWait returns.
		final Exception[] exception = new Exception[1];
		UIUtils.runAndWait(new Runnable() {
			@Override
			public void run() {
				// When the viewer is disposed, nothing is loaded and the job reports OK.
				if (viewer.getControl().isDisposed()) {
					return;
				}
				try {
					viewer.setInputURL(file.toURI().toURL(), null, false);
				} catch (Exception e) {
					exception[0] = e;
				}
			}
		});

		if (exception[0] != null) {
			return new Status(IStatus.ERROR, "data-mapper-gui",
					"Could not load Excel file.", exception[0]);
		}

		return Status.OK_STATUS;
	}
}

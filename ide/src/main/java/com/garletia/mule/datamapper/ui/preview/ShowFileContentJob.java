/*
 * Background job that decodes preview bytes with the given charset and puts the text into a text
 * control, doing the decoding outside the widget work passed to UIUtils.runAndWait. With null
 * content it changes nothing and still returns OK.
 */
package com.garletia.mule.datamapper.ui.preview;

import com.garletia.mule.datamapper.ui.utils.UIUtils;

import java.nio.charset.Charset;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.swt.widgets.Text;

/**
 * Display preview file content in the text control
 * 
 */
public class ShowFileContentJob extends Job {

	private byte[] content;
	private Text text;
	private Charset charset;
	
	public ShowFileContentJob(byte[] content, Charset charset, Text text) {
		super("Show text content");
		this.content = content;
		this.charset = charset;
		this.text = text;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		monitor.beginTask("Loading ", -1);

		if (this.content != null) {
			final String content = new String(this.content, this.charset);
			UIUtils.runAndWait(new Runnable() {

				@Override
				public void run() {
					// The control may be gone by the time the job runs, so null and disposed
					// widgets are skipped.
					if (text != null && !text.isDisposed()) {
						text.setText(content);
					}
				}
			});
		}
		
		return Status.OK_STATUS;
	}
}

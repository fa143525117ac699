package com.garletia.mule.datamapper.ui.preview;

import java.io.File;

/**
 * The outcome of a preview run: the folder the run wrote to, the error it failed with (null when
 * it ran) and the mapping's result (null when it failed).
 */
public class PreviewResult {

	private final File previewDirectory;
	private final Throwable error;
	private final Object result;

	/**
	 * Nothing ties error and result together here: both may be null or both set, and the getters
	 * return them as stored.
	 */
	public PreviewResult(File previewDirectory, Throwable error, Object result) {
		this.previewDirectory = previewDirectory;
		this.error = error;
		this.result = result;
	}

	public File getPreviewDirectory() {
		return previewDirectory;
	}

	public Throwable getError() {
		return error;
	}

	public Object getResult() {
		return result;
	}
}

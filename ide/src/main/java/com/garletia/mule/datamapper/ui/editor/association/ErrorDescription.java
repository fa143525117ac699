package com.garletia.mule.datamapper.ui.editor.association;

import org.eclipse.swt.graphics.Image;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

/**
 * An entry of the error list: a title, a description and the exception that caused it, if any.
 */
public class ErrorDescription {

	/**
	 * The kinds of problems the error indicator collects, one list per kind.
	 */
	public enum ErrorCode {
		PREVIEW_ERROR, CODING_ERROR, EXCEPTION, SHOWRESULT_ERROR
	}

	/**
	 * Severity of an entry; it gives the icon of its row.
	 */
	public enum ErrorType {
		/**
		 * These are shared workbench images, so a running workbench is needed and callers must not
		 * dispose them.
		 */
		ERROR(ISharedImages.IMG_OBJS_ERROR_TSK), WARNING(ISharedImages.IMG_OBJS_WARN_TSK);

		private final String imageKey;

		ErrorType(String imageKey) {
			this.imageKey = imageKey;
		}

		public Image getImage() {
			return PlatformUI.getWorkbench().getSharedImages().getImage(imageKey);
		}
	}

	private final ErrorType type;
	private final String title;
	private final String description;
	/**
	 * This is the only mutable field. It stays null when the entry has no causing exception.
	 */
	private Throwable exception;

	public ErrorDescription(ErrorType type, String title, String description) {
		this.type = type;
		this.title = title;
		this.description = description;
	}

	public ErrorType getType() {
		return type;
	}

	public String getTitle() {
		return title;
	}

	public String getDescription() {
		return description;
	}

	public Throwable getException() {
		return exception;
	}

	public void setException(Throwable exception) {
		this.exception = exception;
	}
}

/*
 * A resizable title-area dialog that builds an editor composite of a given class by reflection and
 * hands it to a presenter. The presenter decides when the dialog closes: OK closes only when
 * onSave returns no errors, Cancel only when onCancel returns true, and any other close calls
 * onCancel first. Presenters that implement the logger-aware interface receive this dialog for
 * showing messages in the title area.
 */
package com.garletia.mule.datamapper.ui.widget;

import com.garletia.mule.datamapper.ui.ErrorMessage;
import com.garletia.mule.datamapper.ui.IDialogEditorPresenter;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.List;

import org.eclipse.jface.dialogs.IMessageProvider;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class EditorDialogPanel<T extends Composite> extends TitleAreaDialog implements IEditorDialogPanelMessageLogger {

	private Point size;
	private final Class<T> editorClazz;
	private final IDialogEditorPresenter<T> controller;
	private final String title;
	private final String message;
	private T editor;
	private boolean done = false;

	public EditorDialogPanel(Shell parentShell, Class<T> editor, IDialogEditorPresenter<T> controller, String title, String message) {
		super(parentShell);
		this.editorClazz = editor;
		this.controller = controller;
		this.title = title;
		this.message = message;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		this.setTitle(title);
		this.setMessage(message);
		try {
			// The editor class needs a public (Composite, int) constructor; on any reflection
			// failure the stack trace is printed and the bare parent is returned, and the
			// presenter is never called.
			Constructor<T> constructor = editorClazz.getConstructor(Composite.class, int.class);
			editor = constructor.newInstance(parent, SWT.NONE);
			editor.setLayoutData(new GridData(GridData.FILL_BOTH));
			// handle runs before the logger is set, so messages it logs cannot reach this dialog.
			controller.handle(editor);
			if(controller instanceof IEditorDialogPanelMessageLoggerAware) {
				((IEditorDialogPanelMessageLoggerAware) controller).setMessageLogger(this);
			}
			return editor;
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		}
		return parent;
	}

	public T getEditor() {
		return editor;
	}

	@Override
	protected void okPressed() {
		List<ErrorMessage> onSave = controller.onSave();
		if(onSave.isEmpty()) {
			done = true;
			super.okPressed();
		} else {
			for (ErrorMessage errorMessage : onSave) {
				// Each message replaces the one before, so only the last error stays visible.
				this.setMessage(errorMessage.getMessage(), IMessageProvider.ERROR);
			}

		}
	}

	@Override
	protected void cancelPressed() {
		boolean onSave = controller.onCancel();
		if(onSave) {
			done = true;
			super.cancelPressed();
		}
	}

	@Override
	public boolean close() {
		// done is set only by a successful OK or Cancel, so closing any other way, such as with
		// the window's close button, still tells the presenter; its answer is ignored and the
		// dialog closes.
		if(!done) {
			controller.onCancel();
		}
		return super.close();
	}

	@Override
	protected Point getInitialSize() {
		// Takes effect only if setSize is called before the dialog's shell is created.
		if(size != null) {
			return size;
		}
		return super.getInitialSize();
	}

	@Override
	protected boolean isResizable() {
		return true;
	}

	public void setSize(Point size) {
		this.size = size;
	}

	@Override
	public void logMessage(String logMessage, int type) {
		this.setMessage(logMessage, type);
	}


}

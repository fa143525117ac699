package com.garletia.mule.datamapper.ui.utils;

import com.garletia.mule.datamapper.ui.IDialogEditorPresenter;
import com.garletia.mule.datamapper.ui.widget.EditorDialogPanel;
import com.onpositive.ide.ui.ControlDecoration;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.MultiStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.jface.dialogs.ErrorDialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Layout;

/**
 * Contains utility methods to setup the widgets contained in the property panel.
 */
public class WidgetUtils {

	/**
	 * Creates a dialog editor widget panel
	 * 
	 * @param editor
	 *            the editor to be used for the dialog.
	 * @param controller
	 *            the controller that handles what information should be captured in the dialog
	 * @param title
	 *            the title of the editor in the dialog
	 * @param message
	 *            the message of the editor in the dialog
	 * @return an editor dialog panel with the following parameters
	 */
	public <T extends Composite, P extends IDialogEditorPresenter<T>> EditorDialogPanel<T> createEditorDialog(Class<T> editor,
			P controller, String title, String message) {
		// Display.getCurrent() returns null off the UI thread, so this must be called on the SWT
		// display thread or it throws a NullPointerException.
		return new EditorDialogPanel<T>(Display.getCurrent().getActiveShell(), editor, controller, title, message);
	}

	/**
	 * Create a complex editor composite
	 * 
	 * @param parent
	 *            the parent of the editor
	 * @param compositeClazz
	 *            the type of the composite to be instantiated
	 * @return the newly created editor
	 */

	public <T extends Composite> T createPopupComposite(Composite parent, Class<T> compositeClazz) {
		// Exceptions thrown inside the composite's own constructor arrive wrapped in
		// InvocationTargetException and end up with the same null result.
		try {
			// The composite class must declare a public (Composite, int) constructor, the usual
			// SWT widget signature; getConstructor finds public constructors only.
			Constructor<T> constructor = compositeClazz.getConstructor(Composite.class, int.class);
			// The style argument is always 8 here, whatever the caller wants.
			return constructor.newInstance(parent, 8);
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
		// Reached only when reflection failed; the trace has been printed and callers get null
		// instead of an exception.
		return null;
	}

	/**
	 * Recursively enable a control if it is a composite, enable all its children
	 * 
	 * @param ctrl
	 *            the control to enable
	 */
	public void enable(Control ctrl) {
		// Composites passed in keep their own state; only their leaf descendants change, as in
		// setEnabled.
		setEnabled(ctrl, true);
	}

	/**
	 * Recursively disable a control if it is a composite, disable all its children
	 * 
	 * @param ctrl
	 *            the control to disable
	 */
	public void disable(Control ctrl) {
		setEnabled(ctrl, false);
	}

	/**
	 * Recursively enable or disable a control and all its children if it is a composite
	 * 
	 * @param ctrl
	 *            the control to enable or disable depending on the state
	 * @param enabled
	 *            true to enable, false to disable
	 */
	public void setEnabled(Control ctrl, boolean enabled) {
		// A composite only passes the state down to its children and is never enabled or disabled
		// itself, so its own enabled flag keeps its earlier value.
		if (ctrl instanceof Composite) {
			Composite comp = (Composite) ctrl;
			// An empty composite has no children, so nothing changes at all.
			for (Control control : comp.getChildren()) {
				setEnabled(control, enabled);
			}
		} else {
			// Leaf controls are the only ones whose state changes; a null control throws a
			// NullPointerException here.
			ctrl.setEnabled(enabled);
		}
	}

	/**
	 * Creates a default grid layout for the editors
	 */
	public GridLayout createDefaultEditorLayout() {
		// Two columns that need not share a width, for label and editor pairs as built by
		// createComponentWithLabel.
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = 9;
		// marginBottom is added on top of marginHeight, so the default height margin still applies
		// at top and bottom.
		layout.marginBottom = 0;
		return layout;
	}

	/**
	 * Creates a composite that fills and grabs the available space
	 * 
	 * @param parent
	 *            the parent where the composite should be added
	 * @param layout
	 *            the layout for the composite
	 * @return a new composite instance with the fill and grab policy in both directions.
	 */
	public Composite createFullGridCompositeWithLayout(Composite parent, Layout layout) {
		// A span of 1 keeps the composite to a single column of a GridLayout parent.
		return createFullGridCompositeWithLayout(parent, 1, layout);
	}

	/**
	 * The horizontal span lets the composite take several columns of a GridLayout parent; the
	 * parent must use a GridLayout for the GridData to apply.
	 */
	public Composite createFullGridCompositeWithLayout(Composite parent, int horizontalSpan, Layout layout) {
		Composite composite = new Composite(parent, SWT.NONE);
		GridData layoutData = new GridData(GridData.FILL_BOTH);
		layoutData.horizontalSpan = horizontalSpan;
		composite.setLayoutData(layoutData);
		composite.setLayout(layout);
		return composite;
	}

	/**
	 * Create a grid layout without margin
	 * 
	 * @param numColumns
	 *            number of columns
	 * @param makeColumnsEqualWidth
	 *            flag for making the columns equal width
	 * @return a grid layout without any margin
	 */
	public GridLayout createNoBorderGridLayout(int numColumns, boolean makeColumnsEqualWidth) {
		// With margins at zero a nested grid's cells line up with the parent's edges; spacing
		// between cells keeps GridLayout's defaults.
		GridLayout result = new GridLayout(numColumns, makeColumnsEqualWidth);
		result.marginHeight = 0;
		result.marginWidth = 0;
		return result;
	}

	/**
	 * Creates a label with text and then a control of type klass in parent, which must use a
	 * GridLayout for the layout data to apply.
	 */
	public <T extends Control> T createComponentWithLabel(Class<T> klass, Composite parent, String text) {
		// The default style is SWT.BORDER.
		return createComponentWithLabel(klass, parent, text, SWT.BORDER);
	}

	public <T extends Control> T createComponentWithLabel(Class<T> klass, Composite parent, String text, int flags) {
		// No description is passed, so no information decoration is added to the label.
		return createComponentWithLabel(klass, parent, text, null, flags);
	}

	public static void showInformation(String title, String msg) {
		// Must run on the UI thread, since Display.getCurrent() is null anywhere else.
		MessageDialog.openInformation(Display.getCurrent().getActiveShell(), title, msg);
	}

	/**
	 * Shows an error dialog whose details list the throwable's stack trace, one row per line. It
	 * must run on the UI thread.
	 */
	public static void showException(String title, String msg, Throwable t) {
		StringWriter sw = null;
		PrintWriter pw = null;

		// With no throwable a single-status dialog is shown, with the message as its only detail.
		if (t == null) {
			ErrorDialog.openError(Display.getCurrent().getActiveShell(), title, msg, new Status(IStatus.ERROR,
					"data-mapper-gui", msg));
		} else {
			try {
				sw = new StringWriter();
				pw = new PrintWriter(sw);
				// The printed trace includes any "Caused by" sections, so causes get rows too.
				t.printStackTrace(pw);
				String trace = sw.toString();

				List<Status> childStatuses = new ArrayList<Status>();
				// The trace is split on the platform line separator, so each frame becomes its own
				// child status row in the details area.
				for (String line : trace.split(System.getProperty("line.separator"))) {
					// split drops trailing empty strings, so the separator after the last frame
					// adds no blank row.
					childStatuses.add(new Status(IStatus.ERROR, "data-mapper-gui", line));
				}

				// The throwable's localized message heads the details, while msg stays the
				// dialog's main text.
				MultiStatus ms = new MultiStatus("data-mapper-gui", IStatus.ERROR,
						childStatuses.toArray(new Status[] {}), t.getLocalizedMessage(), t);

				ErrorDialog.openError(Display.getCurrent().getActiveShell(), title, msg, ms);
			} finally {
				// Closing a StringWriter has no effect; the calls only release the writers, and
				// closeQuietly ignores null and any error.
				IOUtils.closeQuietly(sw);
				IOUtils.closeQuietly(pw);
			}
		}
	}

	/**
	 * The control is built through a public constructor taking the parent type and an int, with
	 * flags passed as the style.
	 */
	@SuppressWarnings("unchecked")
	public <T extends Control> T createComponentWithLabel(Class<T> klass, Composite parent, String text,
			String description, int flags) {
		// Checked early so that no label is made when there is no parent.
		if (parent == null) {
			// Thrown outside the try below, so a null parent reaches the caller unwrapped, unlike
			// the other failures.
			throw new IllegalArgumentException();
		}
		// The label is created before the control, so in a two-column grid it takes the left cell
		// and the control the right one.
		Label label = new Label(parent, SWT.NONE);
		label.setText(text);
		if (description != null) {
			// The information marker is placed at the label's top right corner.
			ControlDecoration controlDecoration = new ControlDecoration(label, SWT.RIGHT | SWT.TOP);
			controlDecoration.setDescriptionText(description);
			controlDecoration.setImage(FieldDecorationRegistry.getDefault()
					.getFieldDecoration(FieldDecorationRegistry.DEC_INFORMATION).getImage());
		}
		// Top-aligned with a 5-pixel top indent, so the label stays at the top of its row beside a
		// taller control.
		label.setLayoutData(GridDataFactory.fillDefaults().align(SWT.FILL, SWT.BEGINNING).grab(false, false).indent(0, 5)
				.create());
		T instance = null;

		try {
			// getConstructors lists public constructors only, so a non-public (Composite, int)
			// constructor never matches.
			Constructor<?>[] constructors = klass.getConstructors();
			for (Constructor<?> constructor : constructors) {
				Class<?>[] parameterTypes = constructor.getParameterTypes();
				// The parameter test matches a first parameter that is the parent's class or a
				// supertype, and an int style second.
				if (parameterTypes.length == 2 && parameterTypes[0].isAssignableFrom(parent.getClass())
						&& parameterTypes[1].equals(int.class)) {
					// The loop does not stop, so if several constructors match, the last one found
					// wins and earlier instances are still made and stay in parent.
					instance = (T) constructor.newInstance(parent, flags);
				}
			}
			// When no constructor fits, the label is already in parent but no control goes with
			// it.
			if (instance == null) {
				throw new IllegalArgumentException();
			}
			// The control grabs spare width, fills its cell across, is centred vertically and gets
			// a 5-pixel left indent.
			instance.setLayoutData(GridDataFactory.swtDefaults().align(SWT.FILL, GridData.CENTER).grab(true, false)
					.indent(5, 0).create());
			return instance;
		} catch (SecurityException e) {
			throw new RuntimeException(e);
		} catch (IllegalArgumentException e) {
			// This also catches the IllegalArgumentException thrown above, so every failure
			// reaches the caller as a RuntimeException.
			throw new RuntimeException(e);
		} catch (InstantiationException e) {
			throw new RuntimeException(e);
		} catch (InvocationTargetException e) {
			throw new RuntimeException(e);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}
}

package com.garletia.mule.datamapper.ui.example;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Proxy;

import org.eclipse.jface.action.IMenuManager;
import org.eclipse.jface.action.IStatusLineManager;
import org.eclipse.jface.action.IToolBarManager;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.StatusLineManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.IActionBars;
import org.eclipse.ui.IEditorPart;
import org.eclipse.ui.IEditorSite;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.IWorkbench;
import org.eclipse.ui.IWorkbenchPage;
import org.eclipse.ui.IWorkbenchWindow;

/**
 * The IDE's workbench as far as the data-mapper editor uses it, for the example: one window with one page
 * showing one editor in a shell, the editor's site and action bars, and the workbench's shared images (the
 * workbench's own icons ship in its UI bundle, which the example does not install: the field-error decoration
 * comes from JFace, the others are JFace's missing-image descriptor).
 */
public final class ExampleWorkbench {

	/**
	 * There is one instance per class loader, made by the first get().
	 */
	private static ExampleWorkbench instance;

	private IWorkbench workbench;
	private IWorkbenchWindow window;
	private final IWorkbenchPage page;
	private final ISharedImages images;
	private Shell shell;
	private org.eclipse.jface.preference.IPreferenceStore preferences;
	private IEditorPart activeEditor;

	private ExampleWorkbench() {
		// The handlers read the fields when they are called, not when they are made. So a proxy
		// may hand out one that is built after it, such as page handing out window.
		images = proxy(ISharedImages.class, (p, m, a) -> {
			if (m.getName().equals("getImageDescriptor")) {
				return imageDescriptor((String) a[0]);
			}
			if (m.getName().equals("getImage")) {
				ImageDescriptor descriptor = imageDescriptor((String) a[0]);
				// The image is made by JFace's resource manager for the current display.
				return org.eclipse.jface.resource.JFaceResources.getResources().create(descriptor);
			}
			return defaultValue(m.getReturnType());
		});
		page = proxy(IWorkbenchPage.class, (p, m, a) -> {
			switch (m.getName()) {
			case "getActiveEditor":
				return activeEditor;
			case "closeEditor":
				// Closing the active editor disposes its shell. Closing any other part does
				// nothing, and both cases answer true.
				if (a[0] == activeEditor && shell != null && !shell.isDisposed()) {
					shell.dispose();
				}
				return Boolean.TRUE;
			case "getWorkbenchWindow":
				return window;
			default:
				return defaultValue(m.getReturnType());
			}
		});
		window = proxy(IWorkbenchWindow.class, (p, m, a) -> {
			switch (m.getName()) {
			case "getActivePage":
				return page;
			case "getShell":
				return shell;
			case "getWorkbench":
				return workbench;
			default:
				return defaultValue(m.getReturnType());
			}
		});
		workbench = proxy(IWorkbench.class, (p, m, a) -> {
			switch (m.getName()) {
			case "getDisplay":
				return Display.getDefault();
			case "getSharedImages":
				return images;
			case "getActiveWorkbenchWindow":
				return window;
			case "getWorkbenchWindows":
				return new IWorkbenchWindow[] { window };
			default:
				return defaultValue(m.getReturnType());
			}
		});
	}

	public static synchronized IWorkbench get() {
		if (instance == null) {
			instance = new ExampleWorkbench();
		}
		return instance.workbench;
	}

	public static synchronized org.eclipse.jface.preference.IPreferenceStore preferences() {
		ExampleWorkbench host = host();
		if (host.preferences == null) {
			// The store is the instance scope's node under the workbench's plug-in id, made on the
			// first call.
			host.preferences = new org.eclipse.ui.preferences.ScopedPreferenceStore(org.eclipse.core.runtime.preferences.InstanceScope.INSTANCE,
					org.eclipse.ui.PlatformUI.PLUGIN_ID);
			// the workbench's default, set by the preference initializer of its UI plug-in, which the example does not
			// install: filtered trees (the editor's metadata trees) show their filter bar
			host.preferences.setDefault(org.eclipse.ui.IWorkbenchPreferenceConstants.SHOW_FILTERED_TEXTS, true);
		}
		return host.preferences;
	}

	/** Whether a window is open (an editor has been given its site). */
	public static synchronized boolean isRunning() {
		// This becomes true with the first editorSite call and stays true, even after that shell
		// is disposed.
		return instance != null && instance.shell != null;
	}

	static ExampleWorkbench host() {
		get();
		return instance;
	}

	/** The site of an editor shown in the given shell, which is the window's shell from then on. */
	IEditorSite editorSite(Shell editorShell, IEditorPart editor, String id) {
		// Each call replaces the window's shell and the active editor, so the latest editor site
		// wins.
		this.shell = editorShell;
		this.activeEditor = editor;
		IMenuManager menu = new MenuManager();
		IToolBarManager toolBar = new ToolBarManager();
		IStatusLineManager statusLine = new StatusLineManager();
		// Global action handlers belong to this site. Setting an id again replaces the earlier
		// handler.
		java.util.Map<String, org.eclipse.jface.action.IAction> handlers = new java.util.HashMap<>();
		IActionBars bars = proxy(IActionBars.class, (p, m, a) -> {
			switch (m.getName()) {
			case "getMenuManager":
				return menu;
			case "getToolBarManager":
				return toolBar;
			case "getStatusLineManager":
				return statusLine;
			case "setGlobalActionHandler":
				handlers.put((String) a[0], (org.eclipse.jface.action.IAction) a[1]);
				return null;
			case "getGlobalActionHandler":
				return handlers.get(a[0]);
			default:
				return defaultValue(m.getReturnType());
			}
		});
		return proxy(IEditorSite.class, (p, m, a) -> {
			switch (m.getName()) {
			case "getActionBars":
				return bars;
			case "getPage":
				return page;
			case "getWorkbenchWindow":
				return window;
			case "getShell":
				return shell;
			case "getPart":
				return editor;
			case "getId":
				return id;
			case "getPluginId":
				return IdeHost.PLUGIN_ID;
			case "getRegisteredName":
				return "Data Mapper";
			case "equals":
				return p == a[0];
			case "hashCode":
				// The identity hash matches the identity equality above.
				return System.identityHashCode(p);
			case "toString":
				return "site of " + id;
			default:
				return defaultValue(m.getReturnType());
			}
		});
	}

	private static ImageDescriptor imageDescriptor(String key) {
		if (ISharedImages.IMG_DEC_FIELD_ERROR.equals(key)) {
			return ImageDescriptor.createFromImage(FieldDecorationRegistry.getDefault()
					.getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage());
		}
		// Every other key gives JFace's missing-image descriptor.
		return ImageDescriptor.getMissingImageDescriptor();
	}

	@SuppressWarnings("unchecked")
	private static <T> T proxy(Class<T> type, InvocationHandler handler) {
		return (T) Proxy.newProxyInstance(ExampleWorkbench.class.getClassLoader(), new Class<?>[] { type }, handler);
	}

	/**
	 * This answers methods a proxy does not implement: false or zero for boolean, int and long,
	 * and null for any other type.
	 */
	private static Object defaultValue(Class<?> type) {
		if (type == boolean.class) {
			return Boolean.FALSE;
		}
		if (type == int.class) {
			return 0;
		}
		if (type == long.class) {
			return 0L;
		}
		return null;
	}
}

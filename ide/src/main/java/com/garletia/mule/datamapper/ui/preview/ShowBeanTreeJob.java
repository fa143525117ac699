/*
 * Background job that shows an arbitrary result object in two ways: as pretty-printed JSON text,
 * falling back to its toString form when Gson cannot serialize it, and as a tree rooted at a node
 * named outputPayload and expanded four levels. All widget work runs inside a Runnable passed to
 * UIUtils.runAndWait, and the job returns OK even when showing the tree fails.
 */
package com.garletia.mule.datamapper.ui.preview;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.garletia.mule.datamapper.ui.Activator;
import com.garletia.mule.datamapper.ui.preview.bean.JavaBeanContentProvider;
import com.garletia.mule.datamapper.ui.preview.bean.JavaBeanLabelProvider;
import com.garletia.mule.datamapper.ui.preview.bean.JavaBeanNamedObject;
import com.garletia.mule.datamapper.ui.utils.UIUtils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Text;

/**
 * Tree view for the bean result.
 * 
 */
public class ShowBeanTreeJob extends Job {
	
	private Object bean;
	private TreeViewer treeViewer;
	private Text textViewer;

	public ShowBeanTreeJob(Object bean, TreeViewer treeViewer, Text textViewer) {
		super("Loading Bean Content");
		this.bean = bean;
		this.treeViewer = treeViewer;
		this.textViewer = textViewer;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {

		UIUtils.runAndWait(new Runnable() {

			@Override
			public void run() {
				// Only the text widget's disposal is checked; the tree viewer is not checked
				// separately.
				if (textViewer.isDisposed()) {
					return;
				}
				try {
					Gson gson = new GsonBuilder().setPrettyPrinting().serializeNulls().create();
					textViewer.setText(gson.toJson(bean));
				}
				catch (Exception e) {
					textViewer.setText(String.valueOf(bean));
				}
				try {
					// Clearing the input before swapping providers keeps the new providers from
					// receiving the previous input.
					treeViewer.setInput(null);
					treeViewer.setContentProvider(new JavaBeanContentProvider());
					treeViewer.setLabelProvider(new JavaBeanLabelProvider());
					JavaBeanNamedObject output = new JavaBeanNamedObject("outputPayload", bean);
					treeViewer.setInput(new JavaBeanNamedObject[] { output });
					treeViewer.expandToLevel(4);
				} catch (Exception e) {
					Activator.logError("Show Java bean failed.", e);
					// Tree errors are logged and also shown in an error dialog on the active
					// shell.
					MessageDialog.openError(Display.getCurrent().getActiveShell(),
									"Show Java Result", e.getMessage());
				}
			}
		});

		return Status.OK_STATUS;
	}

}

/*
 * Background job that converts a map result to a Gson JSON tree once and uses that tree both for
 * the pretty-printed text, with nulls kept, and for a fully expanded tree viewer built from
 * JsonNode nodes. The widget work runs in a Runnable passed to UIUtils.runAndWait; any failure
 * there is only logged, and the job returns OK.
 */
package com.garletia.mule.datamapper.ui.preview;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.garletia.mule.datamapper.ui.Activator;
import com.garletia.mule.datamapper.ui.preview.json.JsonNode;
import com.garletia.mule.datamapper.ui.preview.json.JsonNodeFactory;
import com.garletia.mule.datamapper.ui.preview.json.JsonTreeLabelProvider;
import com.garletia.mule.datamapper.ui.utils.UIUtils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.jface.viewers.TreeNodeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Text;

/**
 * View the result in a tree viewer.
 * 
 */
public class ShowMapTreeJob extends Job {
	
	private Object map;
	private TreeViewer treeViewer;
	private Text textViewer;

	public ShowMapTreeJob(Object map, TreeViewer treeViewer, Text textViewer) {
		super("Loading map content");
		this.map = map;
		this.treeViewer = treeViewer;
		this.textViewer = textViewer;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		
		UIUtils.runAndWait(new Runnable() {
			@Override
			public void run() {
				try {
					// Returns before touching either widget once the text control is disposed; the
					// tree viewer is not checked separately.
					if (textViewer.isDisposed()) {
						return;
					}
					Gson gson = new GsonBuilder().setPrettyPrinting().serializeNulls().create();
					JsonElement tree = gson.toJsonTree(map);
					textViewer.setText(gson.toJson(tree));
					
					// Clearing the input before swapping providers stops the new providers from
					// getting the old input.
					treeViewer.setInput(null);
					treeViewer.setContentProvider(new TreeNodeContentProvider());
					treeViewer.setLabelProvider(new JsonTreeLabelProvider());
					JsonNode rootNode = new JsonNodeFactory().toNodeTree(tree);
					treeViewer.setInput(new TreeNode[] { rootNode });
					treeViewer.expandAll();
						
				} catch (Exception e) {
					Activator.logError("Show map failed.", e);
				}
			}
		});
		
		return Status.OK_STATUS;
	}
}

/*
 * Background job that parses JSON bytes as UTF-8 with Gson, converts the parse tree into JsonNode
 * tree nodes, and shows them fully expanded in a tree viewer. Success fires a no-error event for
 * the show-result error code, and a syntax error fires an error event for the same code carrying
 * the parser message, so listeners can clear or show that error. Reader failures become an ERROR
 * status; null content does nothing and returns OK.
 */
package com.garletia.mule.datamapper.ui.preview;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.garletia.mule.datamapper.ui.editor.association.ErrorDescription;
import com.garletia.mule.datamapper.ui.preview.json.JsonNode;
import com.garletia.mule.datamapper.ui.preview.json.JsonNodeFactory;
import com.garletia.mule.datamapper.ui.preview.json.JsonTreeLabelProvider;
import com.garletia.mule.datamapper.ui.utils.UIUtils;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.TreeNode;
import org.eclipse.jface.viewers.TreeNodeContentProvider;
import org.eclipse.jface.viewers.TreeViewer;
import org.mule.tooling.utils.eventbus.EventBus;

/**
 * View the result in a tree viewer.
 * 
 */
public class ShowJsonTreeJob extends Job {

	private byte[] content;
	private TreeViewer viewer;
	private EventBus bus;

	public ShowJsonTreeJob(byte[] file, TreeViewer viewer,
			EventBus bus) {
		super("Loading JSON");
		this.content = file;
		this.viewer = viewer;
		this.bus = bus;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		monitor.beginTask("Loading JSON", IProgressMonitor.UNKNOWN);
		try {
			if (content != null) {

				Reader isr = new BufferedReader(new InputStreamReader(new ByteArrayInputStream(content), "UTF-8"));
				try {
					// Parsing and node building happen on the job thread; only the viewer update
					// goes through UIUtils.runAndWait.
					JsonElement root = new JsonParser().parse(isr);
					isr.close();
					final JsonNode rootNode = new JsonNodeFactory().toNodeTree(root);
					UIUtils.runAndWait(new Runnable() {
						@Override
						public void run() {
							if (viewer.getTree().isDisposed()) {
								return;
							}
							// Dropping the old input first keeps the new content provider from
							// being handed the previous input.
							viewer.setInput(null);
							viewer.setContentProvider(new TreeNodeContentProvider());
							viewer.setLabelProvider(new JsonTreeLabelProvider());
							viewer.setInput(new TreeNode[] { rootNode });
							viewer.expandAll();
							bus.fireEvent(new DataMapperNoErrorEvent(ErrorDescription.ErrorCode.SHOWRESULT_ERROR));
						}
					});
				} catch (final JsonSyntaxException e) {
					UIUtils.runAndWait(new Runnable() {
						@Override
						public void run() {
							// The error is reported through the bus, not through the returned
							// status, which stays OK.
							bus.fireEvent(new DataMapperErrorEvent(ErrorDescription.ErrorCode.SHOWRESULT_ERROR, "JSON is not valid","Your JSON is not valid. Error : " + e.getMessage(), e));
						}
					});
				}
			}
		} catch (UnsupportedEncodingException e) {
			// UnsupportedEncodingException and FileNotFoundException are subclasses of
			// IOException, so their catches must stay ahead of the IOException one.
			return new Status(IStatus.ERROR, "data-mapper-gui",
					"Could not load JSON  ", e);
		} catch (FileNotFoundException e) {
			return new Status(IStatus.ERROR, "data-mapper-gui",
					"Could not load JSON", e);
		} catch (IOException e) {
			return new Status(IStatus.ERROR, "data-mapper-gui",
					"Could not load JSON from " + "", e);
		}

		return Status.OK_STATUS;
	}
}

package com.garletia.mule.datamapper.ui.preview;

import java.io.ByteArrayInputStream;

import javax.xml.parsers.DocumentBuilderFactory;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.IStatus;
import org.eclipse.core.runtime.Status;
import org.eclipse.core.runtime.jobs.Job;
import org.eclipse.jface.viewers.TreeViewer;
import org.mule.tooling.utils.eventbus.EventBus;
import org.w3c.dom.Document;

import com.garletia.mule.datamapper.ui.editor.association.ErrorDescription;
import com.garletia.mule.datamapper.ui.preview.xml.DomTreeContentProvider;
import com.garletia.mule.datamapper.ui.preview.xml.DomTreeLabelProvider;
import com.garletia.mule.datamapper.ui.utils.UIUtils;

/**
 * Shows an XML preview result as a tree of its elements, attributes and text.
 */
public class ShowXmlTreeJob extends Job {

	private final byte[] content;
	private final TreeViewer viewer;
	private final EventBus bus;

	public ShowXmlTreeJob(byte[] content, TreeViewer viewer, EventBus bus) {
		super("Loading XML");
		this.content = content;
		this.viewer = viewer;
		this.bus = bus;
	}

	@Override
	protected IStatus run(IProgressMonitor monitor) {
		// With no content nothing changes, and neither an error event nor a no-error event is
		// fired.
		if (content == null) {
			return Status.OK_STATUS;
		}
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			factory.setNamespaceAware(true);
			final Document document = factory.newDocumentBuilder().parse(new ByteArrayInputStream(content));
			UIUtils.runAndWait(new Runnable() {
				@Override
				public void run() {
					if (viewer.getTree().isDisposed()) {
						return;
					}
					// Clearing the input first means the new content provider is never handed the
					// previous input.
					viewer.setInput(null);
					viewer.setContentProvider(new DomTreeContentProvider());
					viewer.setLabelProvider(new DomTreeLabelProvider());
					viewer.setInput(document);
					viewer.expandAll();
					// Reports SHOWRESULT_ERROR as cleared only once the tree has been filled.
					bus.fireEvent(new DataMapperNoErrorEvent(ErrorDescription.ErrorCode.SHOWRESULT_ERROR));
				}
			});
		} catch (final Exception e) {
			// Parse failures go to the event bus instead of the job status, so the job still
			// returns OK.
			UIUtils.runAndWait(new Runnable() {
				@Override
				public void run() {
					bus.fireEvent(new DataMapperErrorEvent(ErrorDescription.ErrorCode.SHOWRESULT_ERROR, "XML is not valid",
							"Your XML is not valid. Error : " + e.getMessage(), e));
				}
			});
		}
		return Status.OK_STATUS;
	}
}

/*
 * Refreshes a tree viewer after each preview run so its labels can show new results. start
 * registers the listener with an extra argument of 1 on the bus. Each refresh is posted through
 * UIUtils.runLater and skipped if the tree was disposed meanwhile.
 */
package com.garletia.mule.datamapper.ui.editor.association;

import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IPreviewExecutedListener;
import com.garletia.mule.datamapper.ui.preview.PreviewResult;
import com.garletia.mule.datamapper.ui.utils.UIUtils;

import org.eclipse.jface.viewers.TreeViewer;
import org.mule.tooling.utils.eventbus.EventBus;

public class RefreshLabelPreviewExecutedService {

	private TreeViewer treeViewer;

	public RefreshLabelPreviewExecutedService(TreeViewer treeViewer) {
		this.treeViewer = treeViewer;
	}

	public void start(final EventBus bus) {
		bus.registerListener(DataMapperEventTypes.ON_PREVIEW_EXECUTED, new IPreviewExecutedListener() {

			@Override
			public void onPreviewExecuted(PreviewResult previewResult) {
				// The refresh is queued rather than done inside the event callback.
				UIUtils.runLater(new Runnable() {

					@Override
					public void run() {
						if (!treeViewer.getTree().isDisposed()) {
							// Passing true also updates the labels of elements already shown, not
							// just the structure.
							treeViewer.refresh(true);
						}
					}
				});
			}
		}, 1);
	}
}

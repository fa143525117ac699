/*
 * Callback for handlers that take a PreviewResult; PreviewExecutedEvent delivers it through
 * onPreviewExecuted.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.preview.PreviewResult;

import org.mule.tooling.utils.eventbus.IEventHandler;

public interface IPreviewExecutedListener extends IEventHandler {

	void onPreviewExecuted(PreviewResult previewResult);
}

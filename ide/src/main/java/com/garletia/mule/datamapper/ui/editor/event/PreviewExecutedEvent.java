/*
 * Event that carries a PreviewResult and passes it to IPreviewExecutedListener.onPreviewExecuted
 * on dispatch, typed as ON_PREVIEW_EXECUTED.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.preview.PreviewResult;

import org.mule.tooling.utils.eventbus.EventType;
import org.mule.tooling.utils.eventbus.IEvent;

public class PreviewExecutedEvent implements IEvent<IPreviewExecutedListener> {

	private PreviewResult result;

	public PreviewExecutedEvent(PreviewResult previewResult) {
		this.result = previewResult;
	}

	@Override
	public EventType<IPreviewExecutedListener> getAssociatedType() {
		return DataMapperEventTypes.ON_PREVIEW_EXECUTED;
	}

	@Override
	public void dispatch(IPreviewExecutedListener handler) {
		handler.onPreviewExecuted(result);
	}
}

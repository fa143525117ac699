/*
 * Callback for handlers that take an InputArgument to remove; RemoveInputArgumentEvent delivers it
 * through removeInputArgument.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.impl.InputArgument;

import org.mule.tooling.utils.eventbus.IEventHandler;

public interface IRemoveInputArgumentListener extends IEventHandler {

	public void removeInputArgument(InputArgument argument);
}

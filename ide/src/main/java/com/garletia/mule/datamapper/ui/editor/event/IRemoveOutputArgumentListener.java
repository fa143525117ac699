/*
 * Callback for handlers that take an OutputArgument to remove; RemoveOutputArgumentEvent delivers
 * it through removeOutputArgument.
 */
package com.garletia.mule.datamapper.ui.editor.event;

import com.garletia.mule.datamapper.ui.graph.OutputArgument;

import org.mule.tooling.utils.eventbus.IEventHandler;

public interface IRemoveOutputArgumentListener extends IEventHandler {

	public void removeOutputArgument(OutputArgument argument);
}

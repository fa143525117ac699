/*
 * Event-bus handler that receives the delimiter policy of a set of CSV format properties.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.garletia.mule.datamapper.ui.graph.ICSVFormatProperties;

import org.mule.tooling.utils.eventbus.IEventHandler;

public interface ICustomDelimiterEventHandler extends IEventHandler {

	void handle(ICSVFormatProperties.IDelimiterPolicy delimiterPolicy);

}

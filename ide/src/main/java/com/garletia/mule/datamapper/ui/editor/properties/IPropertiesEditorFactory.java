/*
 * Builds the properties editor for a format's metadata accessor, places its widgets under the
 * given parent, and hands it the command stack, flow and event bus.
 */
package com.garletia.mule.datamapper.ui.editor.properties;

import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.widgets.Composite;
import org.mule.tooling.utils.eventbus.EventBus;

public interface IPropertiesEditorFactory
{
    IMappingFormatPropertiesEditor createPropertiesEditor(IMetadataAccessor<?> accessor, Composite parent, CommandStack stack, IDataMapperFlow flow, EventBus bus);
}

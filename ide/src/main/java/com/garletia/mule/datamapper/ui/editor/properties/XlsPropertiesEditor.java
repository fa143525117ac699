/*
 * Shared generic base for the XLS input and output editors. It accepts the same constructor
 * arguments as the other editors but passes all except the command stack to
 * AbstractPropertiesEditor, and its createControls only delegates to the base.
 */
package com.garletia.mule.datamapper.ui.editor.properties;

import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IXlsFormatProperties;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.widgets.Composite;
import org.mule.tooling.utils.eventbus.EventBus;

public abstract class XlsPropertiesEditor<T extends IXlsFormatProperties> extends AbstractPropertiesEditor<T> {

	public XlsPropertiesEditor(Composite parent, int style, IDataMapperFlow mappingGraph, EventBus eventBus, CommandStack commandStack) {
		super(parent, style, mappingGraph, eventBus);
	}

	@Override
	protected void createControls(WidgetUtils widgetUtils){
		super.createControls(widgetUtils);
	}
}

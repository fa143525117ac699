/*
 * Base editor for XML leaf formats that owns a read-only encoding view. createControls must run
 * before open, save, refreshUI or close, because all of them use the encoding field it assigns.
 * open copies the stored encoding into the view. save compares the view's selection with the
 * stored encoding and adds a change command only when they differ.
 */
package com.garletia.mule.datamapper.ui.editor.properties;

import com.garletia.mule.datamapper.ui.editor.properties.commands.ChangeEncodingCommand;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IEncodingPropertyAware;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.mule.tooling.utils.eventbus.EventBus;

public abstract class XMLPropertiesEditor<T extends IXMLFormatProperties> extends AbstractPropertiesEditor<T> {

	private EncodingView encoding;
	
	public XMLPropertiesEditor(Composite parent, int style, IDataMapperFlow mappingGraph, EventBus bus, CommandStack commandStack) {
		super(parent, style, mappingGraph, bus);
	}

	/**
	 * Forwards closing to the encoding view and does nothing else here.
	 */
	public void close() {
		encoding.close();
	}
	
	@Override
	public void refreshUI() {
		refreshEncoding(encoding, (IEncodingPropertyAware) getFormatProperties());
	}
	
	@Override
	protected void createControls(WidgetUtils widgetUtils){
		super.createControls(widgetUtils);
		setFocus();
		encoding = widgetUtils.createComponentWithLabel(EncodingView.class, this, "Encoding:", "Character encoding of the file", SWT.READ_ONLY);
		encoding.setLayout(new GridLayout());
		// FILL_BOTH lets the view grow with the composite, and heightHint asks for a preferred
		// height of 150 pixels.
		GridData editorLayout = new GridData(GridData.FILL_BOTH);
		editorLayout.heightHint = 150;
		encoding.setLayoutData(editorLayout);
	}
	
	@Override
	public void open(IMetadataAccessor<T> infoRepository) {
		super.open(infoRepository);
		encoding.setEncodingComponent(getFormatProperties().getEncoding());
	}	

	@Override
	public boolean save(CompoundCommand command) {
		// The selected encoding must be non-null, since equals is called on it. The command
		// records both the chosen and the previous encoding.
		if (!encoding.getSelectedEncoding().equals(getFormatProperties().getEncoding())) {
			command.add(new ChangeEncodingCommand((IEncodingPropertyAware) getFormatProperties(), encoding.getSelectedEncoding(), getFormatProperties().getEncoding()));
		}
		return true;
	}
}

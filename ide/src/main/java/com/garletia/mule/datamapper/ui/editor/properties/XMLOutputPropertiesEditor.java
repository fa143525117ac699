/*
 * Edits the output-side XML format settings by adding two checkboxes, "Write Null Values" and
 * "Cache Data in Memory", below the encoding view inherited from XMLPropertiesEditor. The usual
 * order is createControls, then open, then save. createControls builds the inherited controls
 * before its own. open first lets the base class fill the encoding view and then sets both
 * checkboxes from the stored properties. save queues a command for each checkbox whose state
 * differs from the stored value, then hands the same compound command to the base class so an
 * encoding change joins it.
 */
package com.garletia.mule.datamapper.ui.editor.properties;

import com.garletia.mule.datamapper.ui.editor.properties.commands.ChangeInMemoryCacheCommand;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMemoryCacheAware;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.IXMLFormatOutputProperties;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.mule.tooling.utils.eventbus.EventBus;

/**
 * Properties editor for XML(Output) leaves
 */
public class XMLOutputPropertiesEditor<T extends IXMLFormatOutputProperties> extends XMLPropertiesEditor<T> {

	private Button memoryCache;
	private Button writeNullValuesComponent;
	
	public XMLOutputPropertiesEditor(Composite parent, int style,
			IDataMapperFlow mappingGraph, EventBus bus, CommandStack commandStack) {
		super(parent, style, mappingGraph, bus, commandStack);
	}
	
	@Override
	protected void createControls(WidgetUtils widgetUtils){
		super.createControls(widgetUtils);
		// The checkboxes are created after super.createControls, so they appear after the encoding
		// view, with the null-values box first.
		writeNullValuesComponent = widgetUtils.createComponentWithLabel(Button.class, this, "Write Null Values", "Whether or not to write the null value", SWT.CHECK);
		memoryCache = widgetUtils.createComponentWithLabel(Button.class, this, "Cache Data in Memory", "If checked, DataMapper will cache the process data in memory, else it will cache the data in disk", SWT.CHECK);
	}
	
	@Override
	public void open(IMetadataAccessor<T> infoRepository) {
		super.open(infoRepository);
		// The cache flag is read from the accessor's mapping format properties, while the
		// null-values flag comes from getFormatProperties().
		boolean isInMemoryCache = infoRepository.getMappingFormatProperties().isInMemoryCache();
		memoryCache.setSelection(isInMemoryCache);		
		writeNullValuesComponent.setSelection(getFormatProperties().isWriteNullValues());
	}

	/**
	 * Both checks compare widget state with the stored value, so unchanged boxes add nothing. For
	 * example, if writeNullValues is stored as false and the box is checked, a
	 * ChangePropertyCommand is added with new value true and old value false. The return value
	 * comes from super.save.
	 */
	public boolean save(CompoundCommand command) {
		boolean writeNullValues = getFormatProperties().isWriteNullValues();
		if (writeNullValuesComponent.getSelection() != writeNullValues){ 
			command.add(new ChangePropertyCommand(getFormatProperties(), "writeNullValues", writeNullValuesComponent.getSelection(), writeNullValues));
		}
		if (memoryCache.getSelection() != getFormatProperties().isInMemoryCache()) {
			// The format properties must also implement IMemoryCacheAware, or this cast throws
			// ClassCastException. Only the new selection is passed, not the old value.
			command.add(new ChangeInMemoryCacheCommand((IMemoryCacheAware) getFormatProperties(), memoryCache.getSelection()));
		}
		return super.save(command);
	}
}

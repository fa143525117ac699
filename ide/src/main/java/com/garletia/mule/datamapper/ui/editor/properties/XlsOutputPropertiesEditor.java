/*
 * Edits the spreadsheet format of an XLS output leaf through a read-only combo that lists only XLS
 * and XLSX. createControls builds the combo and a listener that colours its text red whenever the
 * selection is empty. open selects the stored format. save reads the first selected element and
 * queues a ChangeXlsOutputPropertiesCommand when it differs from the stored format.
 */
package com.garletia.mule.datamapper.ui.editor.properties;

import com.garletia.mule.datamapper.ui.editor.properties.commands.ChangeXlsOutputPropertiesCommand;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.IXlsOutputProperties;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.aldetec.util.spreadsheet.SpreadsheetUtils;
import org.mule.tooling.utils.eventbus.EventBus;

/**
 * Properties editor for XLS(Output) leaves
 */
public class XlsOutputPropertiesEditor<T extends IXlsOutputProperties> extends XlsPropertiesEditor<T> {

	private ComboViewer formatComboViewer;

	public XlsOutputPropertiesEditor(Composite parent, int style, IDataMapperFlow mappingGraph, EventBus bus, CommandStack commandStack) {
		super(parent, style, mappingGraph, bus, commandStack);
	}
	
	@Override
	protected void createControls(WidgetUtils widgetUtils) {
		super.createControls(widgetUtils);
		// READ_ONLY prevents free text, so the only possible values are the two formats given as
		// input.
		Combo combo = widgetUtils.createComponentWithLabel(Combo.class, this, "Format", SWT.READ_ONLY);
		formatComboViewer = new ComboViewer(combo);
		formatComboViewer.setContentProvider(new ArrayContentProvider());
		formatComboViewer.setInput(new SpreadsheetUtils.SpreadsheetFormat[] { SpreadsheetUtils.SpreadsheetFormat.XLS, SpreadsheetUtils.SpreadsheetFormat.XLSX });
		formatComboViewer.addSelectionChangedListener(new ISelectionChangedListener() {
            @Override
            public void selectionChanged(SelectionChangedEvent event) {
                // Red text signals that no format is selected, for example when the value given to
                // setSelection is not one of the two listed formats.
                if (event.getSelection().isEmpty()) {
                    formatComboViewer.getCombo().setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
                } else {
                    // Passing null restores the combo's default foreground.
                    formatComboViewer.getCombo().setForeground(null);
                }                                    
            }
        });
	}
	
	@Override
	public void open(IMetadataAccessor<T> infoRepository) {
		super.open(infoRepository);
		// This is an unchecked cast of the accessor's mapping format properties to the editor's
		// type parameter.
		T handler = (T) infoRepository.getMappingFormatProperties();
		SpreadsheetUtils.SpreadsheetFormat format = handler.getFormat();
		formatComboViewer.setSelection(new StructuredSelection(format));
	}
	
	@Override
	public boolean save(CompoundCommand command) {
		StructuredSelection selection = (StructuredSelection) formatComboViewer.getSelection();
		SpreadsheetUtils.SpreadsheetFormat format = (SpreadsheetUtils.SpreadsheetFormat) selection.getFirstElement();
		// The formats are compared by reference, so a command is added only when the chosen object
		// is not the stored one.
		if (format != getFormatProperties().getFormat()) {
			command.add(new ChangeXlsOutputPropertiesCommand(format, getFormatProperties()));
		}
		return true;
	}
}

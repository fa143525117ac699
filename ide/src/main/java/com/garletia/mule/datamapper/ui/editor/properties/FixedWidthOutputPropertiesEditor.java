/*
 * A form for the write-side properties of a fixed-width format: an encoding list and checkboxes
 * for printing headers and quoting strings. refreshUI copies the model into the widgets. save adds
 * a change command to the given compound for each widget that differs from the model, and the
 * model itself stays untouched until that command runs.
 */
package com.garletia.mule.datamapper.ui.editor.properties;

import com.garletia.mule.datamapper.ui.editor.properties.commands.ChangeEncodingCommand;
import com.garletia.mule.datamapper.ui.editor.properties.commands.ChangePrintHeadersCommand;
import com.garletia.mule.datamapper.ui.editor.properties.commands.ChangeQuoteStringsCommand;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IFixedWidthFormatOutputProperties;
import com.garletia.mule.datamapper.ui.graph.IFixedWidthFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.mule.tooling.utils.eventbus.EventBus;

public class FixedWidthOutputPropertiesEditor extends AbstractPropertiesEditor<IFixedWidthFormatProperties>
{
	public final static String	ENCODING_LABEL			= "Encoding";
	public final static String	ROWS_TO_IGNORE_LABEL	= "Rows to ignore";
	public final static String	PRINT_HEADERS_LABEL		= "Print headers";

	private EncodingView		encoding;

	private Button				printHeaders;

	private Button				quoteStrings;

	public FixedWidthOutputPropertiesEditor(Composite parent, int style, IDataMapperFlow flow, EventBus bus, CommandStack stack)
	{
		super(parent, style, flow, bus);
	}

	public void close()
	{
		encoding.close();
	}

	@Override
	public void open(IMetadataAccessor<IFixedWidthFormatProperties> infoRepository)
	{
		super.open(infoRepository);
	}

	@Override
	public void refreshUI()
	{
		refreshEncoding(encoding, getFormatProperties());
		refreshPrintHeaders();
	}

	public void refreshPrintHeaders()
	{
		// Casts the accessor's properties to the output type, so any other properties object
		// throws ClassCastException here. Sets both the header and the quote checkboxes.
		IFixedWidthFormatOutputProperties csvWriterInfo = (IFixedWidthFormatOutputProperties) getFormatProperties();
		printHeaders.setSelection(csvWriterInfo.isPrintHeaders());
		quoteStrings.setSelection(csvWriterInfo.isQuoteString());
	}

	@Override
	protected void createControls(WidgetUtils widgetUtils)
	{
		super.createControls(widgetUtils);

		encoding = widgetUtils.createComponentWithLabel(EncodingView.class, this, ENCODING_LABEL, "Character encoding of the input file", SWT.READ_ONLY);
		encoding.setLayout(new GridLayout());
		// Fills and grabs space in both directions so the encoding list can grow with the form.
		encoding.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));
		printHeaders = widgetUtils.createComponentWithLabel(Button.class, this, PRINT_HEADERS_LABEL, "Flag indicating whether first line of output text should contain headers",
			SWT.CHECK);
		quoteStrings = widgetUtils.createComponentWithLabel(Button.class, this, "Quote Strings",
			"If switched to true, all data field values will be double quoted", SWT.CHECK);
	}

	@Override
	public boolean save(CompoundCommand command)
	{
		IFixedWidthFormatOutputProperties nodeInfo = (IFixedWidthFormatOutputProperties) getFormatProperties();
		// The encoding command takes the new value, then the old. For example, UTF-8 selected over
		// a model in US-ASCII gives a change from US-ASCII to UTF-8.
		if (!encoding.getSelectedEncoding().equals(nodeInfo.getEncoding()))
		{
			command.add(new ChangeEncodingCommand(nodeInfo, encoding.getSelectedEncoding(), nodeInfo.getEncoding()));
		}
		if (nodeInfo.isPrintHeaders() != printHeaders.getSelection())
		{
			command.add(new ChangePrintHeadersCommand(nodeInfo, printHeaders.getSelection()));
		}
		if (nodeInfo.isQuoteString() != quoteStrings.getSelection())
		{
			command.add(new ChangeQuoteStringsCommand(nodeInfo, quoteStrings.getSelection()));
		}
		// Always returns true; an unchanged form leaves the compound empty.
		return true;
	}
}

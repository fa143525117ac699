/*
 * A form for the read-side properties of a fixed-width format: an encoding list, quote and trim
 * checkboxes, a rows-to-ignore spinner and an error policy editor. createControls builds the
 * widgets, and open and refreshUI copy the model's values into them. save compares each widget
 * with the model and adds one change command per differing value to the caller's compound command,
 * so the model changes only when that command runs. close resets the spinner and empties the
 * encoding list.
 */
package com.garletia.mule.datamapper.ui.editor.properties;

import com.garletia.mule.datamapper.ui.editor.metadata.ErrorPolicyEditor;
import com.garletia.mule.datamapper.ui.editor.properties.commands.ChangeEncodingCommand;
import com.garletia.mule.datamapper.ui.editor.properties.commands.ChangeQuoteStringsCommand;
import com.garletia.mule.datamapper.ui.editor.properties.commands.ChangeRowsToIgnoreCommand;
import com.garletia.mule.datamapper.ui.editor.properties.commands.ChangeTrimStringsCommand;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IFixedWidthFormatInputProperties;
import com.garletia.mule.datamapper.ui.graph.IFixedWidthFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Spinner;
import org.mule.tooling.utils.eventbus.EventBus;

public class FixedWidthInputPropertiesEditor<T extends IFixedWidthFormatInputProperties> extends AbstractPropertiesEditor<T>
{
	public final static String	ENCODING_LABEL			= "Encoding";
	public final static String	ROWS_TO_IGNORE_LABEL	= "Rows to ignore";
	public final static String	PRINT_HEADERS_LABEL		= "Print headers";

	private EncodingView		encoding;
	private Spinner				rowsToIgnore;
	private Button				quoteStrings, trim;
	private ErrorPolicyEditor	errorPolicyEditor;

	public FixedWidthInputPropertiesEditor(Composite parent, int style, IDataMapperFlow flow, EventBus bus, CommandStack stack)
	{
		super(parent, style, flow, bus);
	}

	public void close()
	{
		// Clears the widget state; the encoding view also drops its model and its search text.
		rowsToIgnore.setSelection(0);
		encoding.close();
	}

	@Override
	public void open(IMetadataAccessor<T> infoRepository)
	{
		super.open(infoRepository);
		// Loads the model's error policy and maximum error count into the policy editor, then
		// refreshes it so they show.
		errorPolicyEditor.setSelectedPolicy(getFormatProperties().getErrorPolicy());
		errorPolicyEditor.setSelectedMaxErrorCount(getFormatProperties().getMaxErrorCount());
		errorPolicyEditor.refresh();
	}

	@Override
	public void refreshUI()
	{
		// Redraws the encoding, then the row count with the quote and trim flags, then the policy
		// editor, all from the current model.
		refreshEncoding(encoding, getFormatProperties());
		refreshRowsToIgnore();
		errorPolicyEditor.refresh();
	}

	public void refreshRowsToIgnore()
	{
		// Besides the row count, this also copies the quote and trim flags into their checkboxes.
		IFixedWidthFormatInputProperties readerInfo = getFormatProperties();
		rowsToIgnore.setSelection(readerInfo.getRowsToIgnore());
		quoteStrings.setSelection(readerInfo.isQuoteString());
		trim.setSelection(readerInfo.isTrim());
	}

	@Override
	protected void createControls(WidgetUtils widgetUtils)
	{
		super.createControls(widgetUtils);

		encoding = widgetUtils.createComponentWithLabel(EncodingView.class, this, ENCODING_LABEL, "Character encoding of the input file", SWT.READ_ONLY);
		encoding.setLayout(new GridLayout());
		// Fills and grabs space in both directions so the list can grow with the form.
		encoding.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		quoteStrings = widgetUtils.createComponentWithLabel(Button.class, this, "Quote Strings",
			"Fields that contain a special character (comma, newline, or double quote), must be enclosed in quotes (only single/double quote as a quote character is accepted). If true, such special characters inside the quoted string are not treated as delimiters and the quotes are removed.", SWT.CHECK);
		trim = widgetUtils.createComponentWithLabel(Button.class, this, "Trim",
			"Specifies whether leading and trailing whitespace should be removed from strings before setting them to data fields.", SWT.CHECK);

		rowsToIgnore = widgetUtils.createComponentWithLabel(Spinner.class, this, ROWS_TO_IGNORE_LABEL, "Number of rows of the file to skip (field titles)", SWT.BORDER);
		rowsToIgnore.setSelection(0);
		rowsToIgnore.addModifyListener(new ModifyListener()
		{
			@Override
			public void modifyText(ModifyEvent e)
			{
				// Each text change in the spinner puts keyboard focus back on it.
				rowsToIgnore.setFocus();
			}
		});

		errorPolicyEditor = new ErrorPolicyEditor(this);
		GridData errorPolicyLayoutData = new GridData(GridData.FILL_BOTH);
		// Spans three columns of this form's grid instead of sitting in one labeled cell.
		errorPolicyLayoutData.horizontalSpan = 3;
		errorPolicyEditor.setLayoutData(errorPolicyLayoutData);
	}

	@Override
	public boolean save(CompoundCommand command)
	{
		IFixedWidthFormatProperties nodeInfo = getFormatProperties();
		// The same object as nodeInfo, cast to reach the input-only row count and trim flag.
		IFixedWidthFormatInputProperties info = (IFixedWidthFormatInputProperties) nodeInfo;
		if (rowsToIgnore.getSelection() != info.getRowsToIgnore())
		{
			// The new value comes first and the old value second; for example, a model value of 2
			// with the spinner at 3 gives a command from 2 to 3.
			command.add(new ChangeRowsToIgnoreCommand(info, rowsToIgnore.getSelection(), info.getRowsToIgnore()));
		}
		// With nothing selected in the list, getSelectedEncoding gives the encoding the list was opened with.
		if (!encoding.getSelectedEncoding().equals(nodeInfo.getEncoding()))
		{
			command.add(new ChangeEncodingCommand(nodeInfo, encoding.getSelectedEncoding(), nodeInfo.getEncoding()));
		}
		if (nodeInfo.isQuoteString() != quoteStrings.getSelection())
		{
			command.add(new ChangeQuoteStringsCommand(nodeInfo, quoteStrings.getSelection()));
		}
		if (info.isTrim() != trim.getSelection())
		{
			command.add(new ChangeTrimStringsCommand(info, trim.getSelection()));
		}
		// Policies are compared by reference with !=. A change in either the policy or the count
		// yields one command that carries both values.
		if (info.getErrorPolicy() != errorPolicyEditor.getSelectedPolicy() ||
		    info.getMaxErrorCount() != errorPolicyEditor.getSelectedMaxErrorCount())
		{
			command.add(new ChangeErrorPolicyCommand(info, errorPolicyEditor.getSelectedPolicy(), errorPolicyEditor.getSelectedMaxErrorCount()));
		}
		// Returns true whether or not any command was added.
		return true;
	}
}

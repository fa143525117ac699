/*
 * Edits XLS input settings: which sheet to read, and how read errors are handled. createControls
 * switches the composite to a two-column grid, adds a labelled sheet text field, and adds an
 * ErrorPolicyEditor that spans both columns. open copies the stored sheet, error policy and
 * maximum error count into these widgets and then refreshes the policy editor. save turns
 * differences between widgets and stored values into commands on the shared compound command.
 */
package com.garletia.mule.datamapper.ui.editor.properties;

import com.garletia.mule.datamapper.ui.editor.metadata.ErrorPolicyEditor;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.IXlsInputProperties;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;
import org.mule.tooling.utils.eventbus.EventBus;

/**
 * Properties editor for XLS(Input) leaves
 */
public class XlsInputPropertiesEditor<T extends IXlsInputProperties> extends
		XlsPropertiesEditor<T> {

	private ErrorPolicyEditor errorPolicyEditor;
	private Text sheetViewer;

	public XlsInputPropertiesEditor(Composite parent, int style,
			IDataMapperFlow mappingGraph, EventBus eventBus, CommandStack commandStack) {
		super(parent, style, mappingGraph, eventBus, commandStack);
	}

	@Override
	public void open(IMetadataAccessor<T> infoRepository) {
		super.open(infoRepository);
		// SWT's Text rejects null, so the stored sheet must be non-null at this point. Both policy
		// values are set before refresh so that the editor redraws from the new selections.
		sheetViewer.setText(getFormatProperties().getSheet());
		errorPolicyEditor.setSelectedPolicy(getFormatProperties().getErrorPolicy());
		errorPolicyEditor.setSelectedMaxErrorCount(getFormatProperties().getMaxErrorCount());
		errorPolicyEditor.refresh();
	}
	
	/**
	 * Runs the inherited refresh first, then redraws the error policy editor.
	 */
	public void refreshUI() {
		super.refreshUI();
		errorPolicyEditor.refresh();
	}
	
	@Override
	protected void createControls(WidgetUtils widgetUtils){
		super.createControls(widgetUtils);
		// Two columns give each labelled widget its own row: the label on the left, the field on
		// the right.
		setLayout(new GridLayout(2, false));
		sheetViewer = widgetUtils.createComponentWithLabel(Text.class, this,
				"Sheet", 
				"Name or number (zero-based) of the sheet to be read. You can specify multiple sheets separated by a semicolon \";\". You can also use the ? and * wildcards to specify multiple sheets. Sheets are then read sequentially one after another using the same mapping.",
				SWT.BORDER);
		
		errorPolicyEditor = new ErrorPolicyEditor(this);
		GridData errorPolicyEditorLayout = new GridData(GridData.FILL_BOTH);
		// The policy editor is built directly rather than through createComponentWithLabel, so it
		// has no label. Spanning two columns gives it a full row.
		errorPolicyEditorLayout.horizontalSpan = 2;
		errorPolicyEditor.setLayoutData(errorPolicyEditorLayout);		
	}	
	
	@Override
	public boolean save(CompoundCommand command) {
		IXlsInputProperties info = getFormatProperties();
		// The raw text is compared and stored as typed. Semicolons and wildcards are not parsed
		// here.
		if (!sheetViewer.getText().equals(info.getSheet())) {
			command.add(new ChangeSheetCommand(info, sheetViewer.getText()));
		}
		// A change to either the policy or the count yields a single command that carries both
		// current widget values.
		if ((info.getErrorPolicy() != errorPolicyEditor.getSelectedPolicy()) || (info.getMaxErrorCount() != errorPolicyEditor.getSelectedMaxErrorCount())) {
			command.add(new ChangeErrorPolicyCommand(info, errorPolicyEditor.getSelectedPolicy(), errorPolicyEditor.getSelectedMaxErrorCount()));
		}
		return true;
	}
}

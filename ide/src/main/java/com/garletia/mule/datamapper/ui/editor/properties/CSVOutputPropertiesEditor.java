/*
 * Edits the CSV output format: delimiter, encoding, printing of a header line, and quoting of
 * strings. open loads the encoding and delimiter widgets from the format properties. refreshUI
 * re-reads the delimiter, the encoding, and the two checkboxes. save compares each widget with the
 * stored property and adds a command to the caller's CompoundCommand only for values that differ,
 * so an unchanged form adds no commands.
 */
package com.garletia.mule.datamapper.ui.editor.properties;

import com.garletia.mule.datamapper.ui.editor.metadata.CSVDelimitersEditor;
import com.garletia.mule.datamapper.ui.editor.properties.commands.ChangeDelimiterCommand;
import com.garletia.mule.datamapper.ui.editor.properties.commands.ChangeEncodingCommand;
import com.garletia.mule.datamapper.ui.editor.properties.commands.ChangePrintHeadersCommand;
import com.garletia.mule.datamapper.ui.editor.properties.commands.ChangeQuoteStringsCommand;
import com.garletia.mule.datamapper.ui.graph.ICSVFormatOutputProperties;
import com.garletia.mule.datamapper.ui.graph.ICSVFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IEncodingPropertyAware;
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

@SuppressWarnings("restriction")
public class CSVOutputPropertiesEditor<T extends ICSVFormatOutputProperties> extends AbstractPropertiesEditor<T> { 
	public static final String ENCODING_LABEL = "Encoding";
	public static final String ROWS_TO_IGNORE_LABEL = "Rows to ignore";
	public static final String PRINT_HEADERS_LABEL = "Print headers";
	
	private CSVDelimitersEditor delimitersEditor;
    private EncodingView encoding;
    private Button printHeaders;
    private Button quoteStrings;
    
	

    public CSVOutputPropertiesEditor(Composite parent, int style, IDataMapperFlow flow, EventBus eventBus, CommandStack stack) {
		super(parent, style, flow, eventBus);
    }
    

    /**
     * Only the encoding view needs closing; the checkboxes are reset by the next refresh.
     */
    public void close() {
        this.encoding.close();
    }
    
    @Override
    public void open(IMetadataAccessor<T> infoRepository) {
        // super.open runs first, so the encoding and delimiter below are read from the accessor
        // that was just opened.
        super.open(infoRepository);
        this.encoding.setEncodingComponent((((ICSVFormatOutputProperties)getFormatProperties()).getEncoding()));      
        this.delimitersEditor.setSelectedDelimiter(((ICSVFormatOutputProperties)getFormatProperties()).getDelimiterPolicy());
    }
    
    
    
    @Override
    public void refreshUI() {
		this.refreshDelimiter();
		this.refreshEncoding(encoding, (IEncodingPropertyAware)getFormatProperties());
		this.refreshPrintHeaders();
	}

    public void refreshDelimiter() {
        this.delimitersEditor.refresh();
    }
    
    /**
     * Besides the print-headers flag, this also resyncs the quote-strings checkbox.
     */
    public void refreshPrintHeaders() {
        ICSVFormatOutputProperties csvWriterInfo = (ICSVFormatOutputProperties) this.getFormatProperties();
        this.printHeaders.setSelection(csvWriterInfo.isPrintHeaders());
        this.quoteStrings.setSelection(csvWriterInfo.isQuoteString());
    }
    
    @Override
    protected void createControls(WidgetUtils widgetUtils) {
    	// The superclass controls come first, so the widgets below are placed after them in the
    	// grid.
    	super.createControls(widgetUtils);

        this.delimitersEditor = new CSVDelimitersEditor(this);
        GridData delimitersLayoutData = new GridData(GridData.FILL_BOTH);
        // Spanning two grid columns gives the delimiter editor a full row of its own.
        delimitersLayoutData.horizontalSpan = 2;
        this.delimitersEditor.setLayoutData(delimitersLayoutData);

    	this.encoding = widgetUtils.createComponentWithLabel(EncodingView.class, this, ENCODING_LABEL, "Character encoding of the input file", SWT.READ_ONLY);
        // The encoding view gets its own GridLayout for its child widgets.
        this.encoding.setLayout(new GridLayout());
        encoding.setLayoutData(new GridData(GridData.FILL_BOTH));

        printHeaders = widgetUtils.createComponentWithLabel(Button.class, this, PRINT_HEADERS_LABEL, "Flag indicating whether first line of output text should contain headers", SWT.CHECK);
        // Unlike the input editor, output has no quote-character combo; this flag alone controls
        // quoting.
        quoteStrings = widgetUtils.createComponentWithLabel(Button.class, this, "Quote Strings", "If switched to true, all data field values will be double quoted", SWT.CHECK);
    }
    
    @Override
    public boolean save(CompoundCommand command) {

		ICSVFormatOutputProperties nodeInfo = (ICSVFormatOutputProperties)this.getFormatProperties();
		
        //delimiter command
        ICSVFormatProperties.IDelimiterPolicy selectedDelimiter = this.delimitersEditor.getSelectedDelimiter();
        ICSVFormatProperties.IDelimiterPolicy oldValue = nodeInfo.getDelimiterPolicy();
        // A null selection from the delimiter editor adds no command, so the stored delimiter
        // stays as it was.
        if (selectedDelimiter != null && !selectedDelimiter.equals(oldValue) )
            command.add(new ChangeDelimiterCommand(nodeInfo, selectedDelimiter, oldValue));
        
        //encoding command
        if (!encoding.getSelectedEncoding().equals(nodeInfo.getEncoding()))
            command.add(new ChangeEncodingCommand(nodeInfo, this.encoding.getSelectedEncoding(), nodeInfo.getEncoding()));
        
        //printHeaders command
        if (nodeInfo.isPrintHeaders() != printHeaders.getSelection())
            command.add(new ChangePrintHeadersCommand(nodeInfo, printHeaders.getSelection()));
        
        // quote strings
        if(nodeInfo.isQuoteString() != quoteStrings.getSelection()){        	
        	command.add(new ChangeQuoteStringsCommand(nodeInfo, quoteStrings.getSelection()));
        }
        
        // save reports success on every path.
        return true;
    }
}

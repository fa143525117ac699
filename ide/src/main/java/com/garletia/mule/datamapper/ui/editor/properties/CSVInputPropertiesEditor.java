/*
 * Edits the CSV input format: delimiter, encoding, quote handling, trimming, rows to skip and
 * error policy. open loads the encoding, delimiter and error-policy widgets from the format
 * properties. refreshUI re-reads the delimiter, the encoding, and the rows-to-ignore, quote and
 * trim widgets. save compares each widget with the stored property and adds a command to the
 * caller's CompoundCommand only where they differ, so an unchanged form leaves the compound empty.
 * The error policy is compared as a pair: a change in either the policy or the max error count
 * adds one command that carries both.
 */
package com.garletia.mule.datamapper.ui.editor.properties;

import com.garletia.mule.datamapper.ui.editor.metadata.CSVDelimitersEditor;
import com.garletia.mule.datamapper.ui.editor.metadata.ErrorPolicyEditor;
import com.garletia.mule.datamapper.ui.editor.properties.commands.ChangeDelimiterCommand;
import com.garletia.mule.datamapper.ui.editor.properties.commands.ChangeEncodingCommand;
import com.garletia.mule.datamapper.ui.editor.properties.commands.ChangeQuoteCharacterCommand;
import com.garletia.mule.datamapper.ui.editor.properties.commands.ChangeQuoteStringsCommand;
import com.garletia.mule.datamapper.ui.editor.properties.commands.ChangeRowsToIgnoreCommand;
import com.garletia.mule.datamapper.ui.editor.properties.commands.ChangeTrimStringsCommand;
import com.garletia.mule.datamapper.ui.graph.ICSVFormatInputProperties;
import com.garletia.mule.datamapper.ui.graph.ICSVFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IEncodingPropertyAware;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Spinner;
import org.mule.tooling.utils.eventbus.EventBus;

@SuppressWarnings("restriction")
public class CSVInputPropertiesEditor<T extends ICSVFormatInputProperties> extends AbstractPropertiesEditor<T> { 
	
	/**
	 * These strings are the quote-character values stored in the properties; the combo offers them
	 * in the order of CLOVER_QUOTE_CHARACTERS, with "both" first.
	 */
	private static final String CLOVER_SINGLE_QUOTE_CHARACTER = "'";
	private static final String CLOVER_DOUBLE_QUOTE_CHARACTER = "\"";
	private static final String CLOVER_BOTH_QUOTE_CHARACTER = "both";
	/**
	 * Display text for the "both" value, so the user sees the two quote characters instead of the
	 * stored word.
	 */
	private static final String BOTH_QUOTE_CHARACTER_LABEL = "\" or '";
	private static final String[] CLOVER_QUOTE_CHARACTERS = { CLOVER_BOTH_QUOTE_CHARACTER, CLOVER_DOUBLE_QUOTE_CHARACTER, CLOVER_SINGLE_QUOTE_CHARACTER };
	private static final String QUOTE_CHARACTER_LABEL = "Quote Character";
	private static final String QUOTE_STRINGS_LABEL = "Quote Strings";
	private static final String TRIM_LABEL = "Trim";
	public static final String ENCODING_LABEL = "Encoding";
	public static final String ROWS_TO_IGNORE_LABEL = "Rows to ignore";
	public static final String PRINT_HEADERS_LABEL = "Print headers";

	
	private CSVDelimitersEditor delimitersEditor;
	private EncodingView encoding;
	private Spinner rowsToIgnore;
	private Button quoteStrings;
	private Button trim;
	private ErrorPolicyEditor errorPolicyEditor;
	private ComboViewer quoteCharacterViewer;
	
	

	public CSVInputPropertiesEditor(Composite parent, int style, IDataMapperFlow flow, EventBus eventBus, CommandStack stack) {
		super(parent, style, flow, eventBus);
    }
    
    /**
     * Puts the spinner back to 0 and closes the encoding view.
     */
    public void close() {
        this.rowsToIgnore.setSelection(0);
        this.encoding.close();
    }
    
	@Override
    public void open(IMetadataAccessor<T> infoRepository) {
        super.open(infoRepository);
        this.encoding.setEncodingComponent((((ICSVFormatInputProperties)getFormatProperties()).getEncoding()));  
        this.delimitersEditor.setSelectedDelimiter(((ICSVFormatInputProperties)getFormatProperties()).getDelimiterPolicy());

        //error policy
        this.errorPolicyEditor.setSelectedPolicy(((ICSVFormatInputProperties)getFormatProperties()).getErrorPolicy());
        this.errorPolicyEditor.setSelectedMaxErrorCount(((ICSVFormatInputProperties)getFormatProperties()).getMaxErrorCount());   
        this.errorPolicyEditor.refresh();
    }
    
	@Override
	public void refreshUI() {
		this.refreshDelimiter();
		// refreshEncoding is inherited; it receives the encoding view and the format properties as
		// the encoding source.
		this.refreshEncoding(encoding, (IEncodingPropertyAware)getFormatProperties());
		this.refreshRowsToIgnore();

		errorPolicyEditor.refresh();
	}

	/**
	 * Besides the row count, this also resyncs the quote-strings, trim and quote-character widgets
	 * from the stored properties.
	 */
	public void refreshRowsToIgnore() {
        ICSVFormatInputProperties csvReaderInfo = (ICSVFormatInputProperties) this.getFormatProperties();
        this.rowsToIgnore.setSelection(csvReaderInfo.getRowsToIgnore());
        this.quoteStrings.setSelection(csvReaderInfo.isQuoteString());
        this.trim.setSelection(csvReaderInfo.isTrim());
        // Selects the stored quote-character string in the combo; passing true also asks the
        // viewer to make the selection visible.
        this.quoteCharacterViewer.setSelection(new StructuredSelection(csvReaderInfo.getQuoteCharacter()),true);
    }
    
	public void refreshDelimiter() {
        this.delimitersEditor.refresh();
    }
    
    
	@Override
    protected void createControls(WidgetUtils widgetUtils) {    	
    	// The superclass builds its controls first, so the widgets below are added after them in
    	// the grid.
    	super.createControls(widgetUtils);

        this.delimitersEditor = new CSVDelimitersEditor(this);
        GridData delimiterLayoutData = new GridData(GridData.FILL_BOTH);
        // Spanning three grid columns gives the delimiter editor a full row of its own.
        delimiterLayoutData.horizontalSpan = 3;
        delimitersEditor.setLayoutData(delimiterLayoutData);

    	this.encoding = widgetUtils.createComponentWithLabel(EncodingView.class, this, ENCODING_LABEL, "Character encoding of the input file",  SWT.READ_ONLY);
        encoding.setLayoutData(new GridData(GridData.FILL_BOTH));

        quoteStrings = widgetUtils.createComponentWithLabel(Button.class, this, QUOTE_STRINGS_LABEL, 
        		"Fields that contain a special character (comma, newline, or double quote), must be enclosed in quotes (only single/double quote as a quote character is accepted). If true, such special characters inside the quoted string are not treated as delimiters and the quotes are removed.",  
        		SWT.CHECK);
        
        Combo quoteCharacterCombo = widgetUtils.createComponentWithLabel(Combo.class, this, QUOTE_CHARACTER_LABEL,   "Specifies which kind of quotes will be permitted in Quoted strings",SWT.READ_ONLY);
        this.quoteCharacterViewer = new ComboViewer(quoteCharacterCombo);
        this.quoteCharacterViewer.setContentProvider(ArrayContentProvider.getInstance());
        // Maps each stored value to its display text: "both" shows as `" or '`, and any other
        // string shows as it is, so "'" shows as "'".
        this.quoteCharacterViewer.setLabelProvider(new LabelProvider(){
			@Override
			public String getText(Object element) {
				if(element instanceof String){
					String character = (String)element;
					if(character.equals(CLOVER_BOTH_QUOTE_CHARACTER)){
						return BOTH_QUOTE_CHARACTER_LABEL;	
					}
					return character;
				}
				return super.getText(element);
			}
        });
        // The input is set after the content and label providers, so the first render already uses
        // the display labels.
        this.quoteCharacterViewer.setInput(CLOVER_QUOTE_CHARACTERS);
        
        trim = widgetUtils.createComponentWithLabel(Button.class, this, TRIM_LABEL, 
				"Specifies whether leading and trailing whitespace should be removed from strings before setting them to data fields.", 
				SWT.CHECK);
              
        rowsToIgnore = widgetUtils.createComponentWithLabel(Spinner.class, this, ROWS_TO_IGNORE_LABEL, "Number of rows of the file to skip (field titles)", SWT.BORDER);
        // Arguments are selection 0, minimum 0, maximum Integer.MAX_VALUE, 0 digits, increment 1
        // and page increment 1, so only non-negative whole numbers can be selected.
        rowsToIgnore.setValues(0, 0, Integer.MAX_VALUE, 0, 1, 1);
        rowsToIgnore.setSelection(0);
        // Gives typed-text feedback: "12" parses and restores the default colour (null), while
        // "12a" fails to parse and turns the text red. The listener only colours the text; it does
        // not change the stored value.
        rowsToIgnore.addModifyListener(new ModifyListener(){
			@Override
			public void modifyText(ModifyEvent e) {
				String text = rowsToIgnore.getText();
				try {
					Integer.parseInt(text);
					rowsToIgnore.setForeground(null);
				} catch(NumberFormatException ex){
					rowsToIgnore.setForeground(getDisplay().getSystemColor(SWT.COLOR_RED));
				}
			}
        });
        

        // The error-policy editor also spans three columns, like the delimiter editor.
        errorPolicyEditor = new ErrorPolicyEditor(this);
        GridData errorPolicyLayoutData = new GridData(GridData.FILL_BOTH);
        errorPolicyLayoutData.horizontalSpan = 3;
        errorPolicyEditor.setLayoutData(errorPolicyLayoutData);
    }
    
	@Override
    public boolean save(CompoundCommand command) {
		ICSVFormatProperties nodeInfo = (ICSVFormatProperties)getFormatProperties();
        //rows to ignore command
        ICSVFormatInputProperties info = (ICSVFormatInputProperties)nodeInfo;
        // The command receives both the new count and the current one.
        if (rowsToIgnore.getSelection() != info.getRowsToIgnore())
            command.add(new ChangeRowsToIgnoreCommand(info, rowsToIgnore.getSelection(), info.getRowsToIgnore()));
       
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
           
        // quote strings
        if(nodeInfo.isQuoteString() != quoteStrings.getSelection()){        	
        	command.add(new ChangeQuoteStringsCommand(nodeInfo, quoteStrings.getSelection()));
        }
        
        // quote character
        IStructuredSelection selection = (IStructuredSelection)this.quoteCharacterViewer.getSelection();
        // Compares the stored character with the combo's first selected element, which is one of
        // the three values in CLOVER_QUOTE_CHARACTERS.
        if(!nodeInfo.getQuoteCharacter().equals(selection.getFirstElement())){
        	command.add(new ChangeQuoteCharacterCommand(info, (String)selection.getFirstElement() ));
        }
        
        // trim
        if(info.isTrim() != trim.getSelection()){
        	command.add(new ChangeTrimStringsCommand(info, trim.getSelection()));
        }

        //command for error policy
        if (info.getErrorPolicy() != this.errorPolicyEditor.getSelectedPolicy() || info.getMaxErrorCount() != this.errorPolicyEditor.getSelectedMaxErrorCount()) {
        	// ChangeErrorPolicyCommand reads the old policy and count itself when it is built, so
        	// they are not passed here.
        	command.add(new ChangeErrorPolicyCommand(info, this.errorPolicyEditor.getSelectedPolicy(), this.errorPolicyEditor.getSelectedMaxErrorCount()));
        }

       // save reports success on every path.
       return true;
    }
}

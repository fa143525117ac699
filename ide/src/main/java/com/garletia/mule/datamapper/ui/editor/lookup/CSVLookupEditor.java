/*
 * Builds the form for a lookup backed by a CSV file: a name field, a file chooser, an encoding
 * selector, line-ending and quote choosers, and an editable three-column table of fields. The
 * constructor uses a two-column grid, so each label and its control share a row, and the table
 * spans both columns. Widgets are only built here. Callers read and set their state through the
 * getters and selection setters, and they give the table viewer its content. Setters such as
 * setLineEndings and setQuoteChar use viewers that createControl builds, so they work only after
 * construction.
 */
package com.garletia.mule.datamapper.ui.editor.lookup;

import com.garletia.mule.datamapper.ui.editor.properties.EncodingView;
import com.garletia.mule.datamapper.ui.graph.SimpleMetadataFieldType;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;
import com.garletia.mule.datamapper.ui.widget.CIdentifierVerifyListener;

import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.layout.GridLayoutFactory;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.mule.tooling.ui.common.FileChooserComposite;

public class CSVLookupEditor extends Composite {

	/**
	 * These are the stored values offered by the quote-character combo. Callers reading its
	 * selection get one of these, never the display label.
	 */
	private static final String CLOVER_SINGLE_QUOTE_CHARACTER = "'";
	private static final String CLOVER_DOUBLE_QUOTE_CHARACTER = "\"";
	private static final String CLOVER_BOTH_QUOTE_CHARACTER = "both";
	/**
	 * This is the display text for the "both" value. It is built from the other two constants, so
	 * it reads as a double quote, the word "or", then a single quote.
	 */
	private static final String BOTH_QUOTE_CHARACTER_LABEL = CLOVER_DOUBLE_QUOTE_CHARACTER + " or " + CLOVER_SINGLE_QUOTE_CHARACTER;
	/**
	 * The combo lists the items in this order, with "both" first.
	 */
	private static final String[] CLOVER_QUOTE_CHARACTERS = new String[] { CLOVER_BOTH_QUOTE_CHARACTER, CLOVER_DOUBLE_QUOTE_CHARACTER, CLOVER_SINGLE_QUOTE_CHARACTER };
	private static final String QUOTE_CHARACTER_LABEL = "Quote Character";
	private static final String QUOTE_STRINGS_LABEL = "Quote Strings";
	
	/**
	 * Each value is escaped text: a backslash followed by a letter. So "\\r" is two characters and
	 * "\\r\\n" is four, not the control characters themselves.
	 */
	private static final String R_LINE_ENDING = "\\r";
	private static final String R_N_LINE_ENDING = "\\r\\n";
	private static final String N_LINE_ENDING = "\\n";
	
	/**
	 * These are the column property keys for the field table.
	 */
	public static final String KEY_NAME_COLUMN = "name";
	public static final String KEY_TYPE_COLUMN = "type";
	public static final String KEY_KEY_COLUMN = "key";
	
	private ComboViewer quoteCharacterViewer;
	private Button quoteStrings;
	/**
	 * Indices 0, 1 and 2 line up with the Name, Type and Key columns and with the text, combo and
	 * checkbox cell editors in createTableViewer.
	 */
	private String[] columnNames = new String[] { KEY_NAME_COLUMN, KEY_TYPE_COLUMN, KEY_KEY_COLUMN };
	private Table table;
	private TableViewer tableViewer;
	private ComboViewer lineEndingsViewer;
	private Text nameField;
	private FileChooserComposite csvField;
	private EncodingView encodingView;
	
	/**
	 * This helper builds the labelled controls in createControl and createQuoteStringsChooser.
	 */
	WidgetUtils widgetUtils = new WidgetUtils();

	public CSVLookupEditor(Composite parent, int style) {
		super(parent, style);
		// The grid has two columns, one for labels and one for controls.
		setLayout(new GridLayout(2, false));
		createControl(this);
	}
	
	/**
	 * The grid places children in creation order, so these calls fix the rows on screen: name, CSV
	 * file, encoding, line ending, quote options, then the table. createTable must run before
	 * createTableViewer, which wraps the table that createTable stores.
	 */
	protected void createControl(Composite parent){
		createNameTextField(parent);
		createCSVFileChooser(parent);
		// This call passes this rather than parent. The two are the same object when the
		// constructor calls createControl.
		encodingView  = widgetUtils.createComponentWithLabel(EncodingView.class, this, "Encoding", "Character encoding of the lookup file", SWT.READ_ONLY);
		encodingView.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		createLineEndingChooser(parent);
		createQuoteStringsChooser(parent);
		createTable(parent);
		createTableViewer();
	}
	

	/**
	 * Adds a Quote Strings checkbox row and a read-only quote-character combo row. The combo's
	 * input is the stored values, and the label provider only changes how they are shown. A caller
	 * that selects an item by its display label will match nothing.
	 */
	private void createQuoteStringsChooser(Composite parent) {
		quoteStrings = widgetUtils.createComponentWithLabel(Button.class, this, QUOTE_STRINGS_LABEL, "Fields that contain a special character (comma, newline, or double quote), must be enclosed in quotes (only single/double quote as a quote character is accepted). " +
				"If true, such special characters inside the quoted string are not treated as delimiters and the quotes are removed.", SWT.CHECK);
		
		Combo quoteCharacterCombo = widgetUtils.createComponentWithLabel(Combo.class, this, QUOTE_CHARACTER_LABEL, "Specifies which kind of quotes will be permitted in Quoted strings", SWT.READ_ONLY);
		quoteCharacterViewer = new ComboViewer(quoteCharacterCombo);
		quoteCharacterViewer.setContentProvider(ArrayContentProvider.getInstance());
		quoteCharacterViewer.setLabelProvider(new LabelProvider() {
			
			// Shows the "both" option with a readable label instead of its stored value
			@Override
			public String getText(Object element) {
				if(element instanceof String){
					String character = (String)element;
					if(character.equals(CLOVER_BOTH_QUOTE_CHARACTER)){
						return BOTH_QUOTE_CHARACTER_LABEL;
					}
					return character;	
				}
				// Non-string elements fall back to the default label text, which is the element's
				// toString result, or an empty string for null.
				return super.getText(element);
			}
		});
		quoteCharacterViewer.setInput(CLOVER_QUOTE_CHARACTERS);
	}
	
	/**
	 * Builds the label and combo directly instead of through widgetUtils. The combo offers the
	 * three escaped line endings, with "\\n" first.
	 */
	private void createLineEndingChooser(Composite parent) {
		Label label = new Label(parent, SWT.NONE);
		label.setText("Line Ending:");
		lineEndingsViewer = new ComboViewer(parent);
		lineEndingsViewer.setLabelProvider(new LabelProvider());
		lineEndingsViewer.setContentProvider(new ArrayContentProvider());
		lineEndingsViewer.setInput(new String[]{N_LINE_ENDING, R_N_LINE_ENDING, R_LINE_ENDING});
		GridLayoutFactory.fillDefaults().applyTo(lineEndingsViewer.getCombo());
		GridDataFactory.fillDefaults().applyTo(lineEndingsViewer.getCombo());
		GridDataFactory.fillDefaults().applyTo(label);
	}

	/**
	 * Stores the chooser through setCsvField, so getCsvField returns this same control afterwards.
	 */
	public void createCSVFileChooser(Composite parent){
		Label label = new Label(parent, SWT.NONE);
		label.setText("CSV File:");
		setCsvField(new FileChooserComposite(parent, SWT.NONE));
		getCsvField().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		
	}
	
	protected void createNameTextField(Composite parent){
		new Label(parent, SWT.NONE).setText("Name:");
		setNameField(new Text(parent,SWT.BORDER));
		getNameField().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The same CIdentifierVerifyListener type checks keystrokes in the table's name cells.
		getNameField().addVerifyListener(new CIdentifierVerifyListener());
	}

	
	public EncodingView getEncodingView() {
		return encodingView;
	}

	/**
	 * Does nothing when the name field is null. The field exists once the constructor has
	 * finished.
	 */
	public void addNameModifyListener(ModifyListener listener) {
		if (getNameField() != null) {
			getNameField().addModifyListener(listener);
		}
	}
	
	/**
	 * The table sits in its own container because a TableColumnLayout must be the layout of the
	 * table's parent. The container spans both grid columns, grabs vertical space and has a
	 * 150-pixel height hint. Widths come from the weights 50, 30 and 20. At 500 pixels wide the
	 * columns get about 250, 150 and 100, but never less than the minimums of 150, 150 and 50.
	 */
	private void createTable(Composite parent) {
		int style = SWT.MULTI | SWT.BORDER
				| SWT.FULL_SELECTION;
		Composite container = new Composite(parent, SWT.NONE);
		setTable(new Table(container, style));
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalSpan = 2;
		gridData.heightHint = 150;
		container.setLayoutData(gridData);
		getTable().setLinesVisible(true);
		getTable().setHeaderVisible(true);

		final TableColumn nameColumn = new TableColumn(getTable(), SWT.LEFT, 0);
		nameColumn.setText("Name");
		nameColumn.setResizable(false);

		final TableColumn typeColumn = new TableColumn(getTable(), SWT.LEFT, 1);
		typeColumn.setText("Type");
		typeColumn.setResizable(false);

		final TableColumn keyColumn = new TableColumn(getTable(), SWT.LEFT, 2);
		keyColumn.setText("Key");
		keyColumn.setResizable(false);

		final TableColumnLayout columnLayout = new TableColumnLayout();
		columnLayout.setColumnData(nameColumn, new ColumnWeightData(50, 150,
				true));
		columnLayout.setColumnData(typeColumn, new ColumnWeightData(30, 150,
				true));
		columnLayout.setColumnData(keyColumn, new ColumnWeightData(20, 50,
				true));
		container.setLayout(columnLayout);
	}
	
	/**
	 * Cell editors are indexed by column. The name gets a text editor filtered like the name
	 * field, the type gets a read-only combo of SimpleMetadataFieldType labels, and the key gets a
	 * checkbox. The combo editor's value is the index of the chosen label, so a cell modifier must
	 * convert between that index and the type. The column properties give that modifier the keys
	 * name, type and key.
	 */
	private void createTableViewer() {
		setTableViewer(new TableViewer(getTable()));
		getTableViewer().setColumnProperties(columnNames);
		CellEditor[] editors = new CellEditor[columnNames.length];
		TextCellEditor textCellEditor = new TextCellEditor(getTable(), SWT.NONE);
		((Text) textCellEditor.getControl()).addVerifyListener(new CIdentifierVerifyListener());
		editors[0] = textCellEditor;
		String[] labels = SimpleMetadataFieldType.labels();
		editors[1] = new ComboBoxCellEditor(getTable(), labels, SWT.BORDER | SWT.READ_ONLY);
		editors[2] = new CheckboxCellEditor(getTable());
		getTableViewer().setCellEditors(editors);
	}

	public String getNameFieldText() {
		return getNameField().getText();
	}
	
	public void setTableViewer(TableViewer tableViewer) {
		this.tableViewer = tableViewer;
	}
	
	public TableViewer getTableViewer() {
		return tableViewer;
	}
	
	public void setTable(Table table) {
		this.table = table;
	}
	
	public Table getTable() {
		return table;
	}
	
	public void setNameField(Text nameField) {
		this.nameField = nameField;
	}
	
	public Text getNameField() {
		return nameField;
	}
	
	public void setCsvField(FileChooserComposite csvField) {
		this.csvField = csvField;
	}
	
	public ComboViewer getLineEndingsCombo() {
		return lineEndingsViewer;
	}
	
	/**
	 * The selection's elements should be the escaped line-ending strings, which are the viewer's
	 * input items.
	 */
	public void setLineEndings(IStructuredSelection selection) {
		lineEndingsViewer.setSelection(selection);
	}
	
	public FileChooserComposite getCsvField() {
		return csvField;
	}

	public ComboViewer getQuoteCharCombo() {
		return quoteCharacterViewer;
	}
	
	/**
	 * Expects a stored value ("both", a double quote or a single quote), not the display label
	 * built for "both".
	 */
	public void setQuoteChar(IStructuredSelection selection) {
		quoteCharacterViewer.setSelection(selection);
	}

	public Button getQuotedStringButton(){
		return quoteStrings;
	}
	
	/**
	 * Sets the Quote Strings checkbox to the given state and returns nothing.
	 */
	public void isQuotedString(boolean selection){
		quoteStrings.setSelection(selection);
	}
	
}

/*
 * Builds the form for a lookup that calls a flow: a name field, a read-only flow-name combo, a
 * toolbar with add, delete, undo and redo, and a tab folder with an Input table and an Output
 * table. The same pair of helpers builds both tables, so they share columns and cell editors.
 * Callers reach them through getInputTableViewer and getOutputTableViewer. The add and delete
 * buttons call the handlers given through setAddNewField and setDeleteSelectedField, which must be
 * set before those buttons are clicked.
 */
package com.garletia.mule.datamapper.ui.editor.lookup;

import com.garletia.mule.datamapper.ui.IActionHandler;
import com.garletia.mule.datamapper.ui.actions.RedoAction;
import com.garletia.mule.datamapper.ui.actions.UndoAction;
import com.garletia.mule.datamapper.ui.graph.SimpleMetadataFieldType;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class FlowRefLookupEditor extends Composite {
	
	/**
	 * These are the column property keys shared by both field tables.
	 */
	public static final String KEY_NAME_COLUMN = "name";
	public static final String KEY_TYPE_COLUMN = "type";
	public static final String KEY_KEY_COLUMN = "key";
	
	/**
	 * Indices 0, 1 and 2 line up with the text, combo and checkbox cell editors built in
	 * createTableViewer.
	 */
	private String[] columnNames = new String[] { KEY_NAME_COLUMN, KEY_TYPE_COLUMN, KEY_KEY_COLUMN };
	private TableViewer inputTableViewer;
	private TableViewer outputTableViewer;

	private Text nameField;
	private ComboViewer flowRefName;

	private IActionHandler deleteSelectedField;
	private IActionHandler addNewField;

	/**
	 * createContolMenu creates these and adds them to the toolbar. Calling the setters later
	 * replaces the fields but not the toolbar items already added.
	 */
	private UndoAction undoAction;
	private RedoAction redoAction;
	private TabFolder folder;
	
	/**
	 * The grid layout is set after the children are built. GridLayout reads each child's GridData
	 * only when it lays out, so the controls still land in two columns.
	 */
	public FlowRefLookupEditor(Composite parent, int style) {
		super(parent, style);
		createControl(this);
		setLayout(new GridLayout(2, false));
	}
	
	/**
	 * Rows come in creation order: name, flow name, the toolbar row, then the tab folder. Each
	 * table is created with the folder as its parent, because a TabItem can only show a control
	 * whose parent is its folder.
	 */
	protected void createControl(Composite parent){
		WidgetUtils widgetUtils = new WidgetUtils();
		createNameTextField(parent);
		setFlowRefName(new ComboViewer(widgetUtils.createComponentWithLabel(Combo.class, parent, "Flow Name", SWT.READ_ONLY)));
		createContolMenu(parent);
		folder = new TabFolder(parent, SWT.NONE);
		folder.setLayoutData(new GridData(GridData.FILL_BOTH));

		TabItem inputTabItem = new TabItem(folder, SWT.NONE);
		inputTabItem.setText("Input");
		Table inputTable = createTable(folder);
		this.inputTableViewer = createTableViewer(inputTable);
		inputTabItem.setControl(inputTable);

		TabItem outputTabItem = new TabItem(folder, SWT.NONE);
		outputTabItem.setText("Output");
		Table outputTable = createTable(folder);
		this.outputTableViewer = createTableViewer(outputTable);
		outputTabItem.setControl(outputTable);
	}
	
	protected void createNameTextField(Composite parent){
		new Label(parent, SWT.NONE).setText("Name:");
		setNameField(new Text(parent,SWT.BORDER));
		// Unlike the table's name cells, this field has no verify listener, so any text is
		// accepted.
		getNameField().setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
	}
	
	/**
	 * Returns the folder that holds the Input and Output tabs.
	 */
	public TabFolder getArgumentTableFolder() {
		return folder;
	}
	
	public void addNameModifyListener(ModifyListener listener) {
		if (getNameField() != null) {
			getNameField().addModifyListener(listener);
		}
	}
	
	/**
	 * The toolbar sits in a container that spans both grid columns and fills the row horizontally.
	 * The buttons appear as add, delete, undo, redo.
	 */
	private void createContolMenu(Composite parent){
		Composite container = new Composite(parent, SWT.NONE);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		layoutData.horizontalSpan = 2;
		container.setLayoutData(layoutData);
		container.setLayout(new GridLayout(2, false));
		ToolBar fieldToolBar = new ToolBar(container, SWT.NONE);
		fieldToolBar.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		ToolBarManager fieldTBManager = new ToolBarManager(fieldToolBar);
		Action delete = new Action() {
			@Override
			public void run() {
				// The handler is called with no null check, so setDeleteSelectedField must have
				// been given one first.
				getDeleteSelectedField().onActionPerform();
			}
		};
		delete.setText("Delete");
		delete.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
		
		Action add = new Action() {
			@Override
			public void run() {
				// The handler is called with no null check, so setAddNewField must have been given
				// one first.
				getAddNewField().onActionPerform();
			}
		};
		add.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_ADD));
		add.setText("Add Field");
		
		setUndoAction (new UndoAction());
		setRedoAction(new RedoAction());
		
		fieldTBManager.add(add);
		fieldTBManager.add(delete);
		fieldTBManager.add(getUndoAction());
		fieldTBManager.add(getRedoAction());
		
		fieldTBManager.update(true);
	}

	/**
	 * Creates a table with visible header and grid lines and two 250-pixel columns, Name and Type,
	 * inside the given parent. Both callers pass the tab folder.
	 */
	private Table createTable(Composite parent) {
		int style = SWT.MULTI | SWT.BORDER
				| SWT.FULL_SELECTION;
		Table table = new Table(parent, style);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalSpan = 2;
		gridData.heightHint = 150;
		parent.setLayoutData(gridData);
		table.setLinesVisible(true);
		table.setHeaderVisible(true);

		final TableColumn nameColumn = new TableColumn(table, SWT.LEFT, 0);
		nameColumn.setText("Name");
		nameColumn.setWidth(250);

		final TableColumn typeColumn = new TableColumn(table, SWT.LEFT, 1);
		typeColumn.setText("Type");
		typeColumn.setWidth(250);

		final TableColumnLayout columnLayout = new TableColumnLayout();
		columnLayout.setColumnData(nameColumn, new ColumnWeightData(50, 150,
				true));
		columnLayout.setColumnData(typeColumn, new ColumnWeightData(30, 150,
				true));
		return table;
	}

	/**
	 * Returns a viewer whose column properties and cell editors follow columnNames. Names get a
	 * text editor, types get a read-only combo of SimpleMetadataFieldType labels whose value is
	 * the selected index, and keys get a checkbox. Each call builds a separate set of editors for
	 * its own table.
	 */
	private TableViewer createTableViewer(Table table) {
		TableViewer tableViewer = new TableViewer(table);
		tableViewer.setColumnProperties(columnNames);
		CellEditor[] editors = new CellEditor[columnNames.length];
		TextCellEditor textCellEditor = new TextCellEditor(table, SWT.NONE);
		// Field names accept only letters, digits and underscores
		((Text) textCellEditor.getControl()).addVerifyListener(new VerifyListener() {
			public void verifyText(final VerifyEvent e) {
				// The check tests the whole inserted text, not just one character. Typing "a" or
				// pasting "id_2" is accepted, but pasting "a-b" is rejected in full. A deletion
				// inserts empty text, which matches, so deleting always works.
				e.doit = e.text.matches("[a-zA-Z0-9_]*");
			}
		});
		editors[0] = textCellEditor;
		String[] labels = SimpleMetadataFieldType.labels();
		editors[1] = new ComboBoxCellEditor(table, labels, SWT.BORDER
				| SWT.READ_ONLY);
		editors[2] = new CheckboxCellEditor(table);
		tableViewer.setCellEditors(editors);
		return tableViewer;
	}

	public String getNameFieldText() {
		return getNameField().getText();
	}

	public TableViewer getInputTableViewer() {
		return inputTableViewer;
	}

	public TableViewer getOutputTableViewer() {
		return outputTableViewer;
	}

	public void setNameField(Text nameField) {
		this.nameField = nameField;
	}
	
	public Text getNameField() {
		return nameField;
	}
	
	public void setDeleteSelectedField(IActionHandler deleteSelectedField) {
		this.deleteSelectedField = deleteSelectedField;
	}
	
	public IActionHandler getDeleteSelectedField() {
		return deleteSelectedField;
	}
	
	public void setAddNewField(IActionHandler addNewField) {
		this.addNewField = addNewField;
	}
	
	public IActionHandler getAddNewField() {
		return addNewField;
	}
	
	public void setUndoAction(UndoAction undoAction) {
		this.undoAction = undoAction;
	}
	
	public UndoAction getUndoAction() {
		return undoAction;
	}
	
	public void setRedoAction(RedoAction redoAction) {
		this.redoAction = redoAction;
	}
	
	public RedoAction getRedoAction() {
		return redoAction;
	}

	public void setFlowRefName(ComboViewer flowRefName) {
		this.flowRefName = flowRefName;
	}
	
	public ComboViewer getFlowRefName() {
		return flowRefName;
	}

}

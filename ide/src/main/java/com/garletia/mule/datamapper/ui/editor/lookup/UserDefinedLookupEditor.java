/*
 * Builds the form for editing a user-defined lookup: a name text field, a toolbar row with add,
 * delete, undo, redo and data source buttons, and a three-column table of fields wrapped in a
 * TableViewer with one cell editor per column. The composite holds no lookup data itself. Toolbar
 * buttons forward to IActionHandler objects that callers inject through setters. The undo, redo
 * and data source actions and the viewer are exposed through getters, so callers can bind content,
 * a cell modifier and a command stack. Controls are placed in a two-column grid, so the order in
 * which they are created decides where they appear.
 */
package com.garletia.mule.datamapper.ui.editor.lookup;

import com.garletia.mule.datamapper.ui.IActionHandler;
import com.garletia.mule.datamapper.ui.actions.RedoAction;
import com.garletia.mule.datamapper.ui.actions.UndoAction;
import com.garletia.mule.datamapper.ui.graph.SimpleMetadataFieldType;
import com.garletia.mule.datamapper.ui.utils.DataMapperImages;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.IAction;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.layout.TableColumnLayout;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.CheckboxCellEditor;
import org.eclipse.jface.viewers.ColumnWeightData;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class UserDefinedLookupEditor extends Composite {

    /**
     * Column property keys given to the viewer; a cell modifier receives these strings as the
     * property of the edited cell, in column order name, type, key.
     */
    public static final String KEY_NAME_COLUMN = "name";
    public static final String KEY_TYPE_COLUMN = "type";
    public static final String KEY_KEY_COLUMN = "key";
	/**
	 * The order must match the table columns and the editors array built in createTableViewer,
	 * since index i in each refers to the same column.
	 */
	private String[] columnNames= new String[] {KEY_NAME_COLUMN, KEY_TYPE_COLUMN,KEY_KEY_COLUMN};
	private Table table;
    private TableViewer tableViewer;
    private Text nameField;
    private IActionHandler deleteSelectedField;
    private IActionHandler addNewField;
    private IActionHandler openDataSource;
    private UndoAction undoAction;
    private RedoAction redoAction;
    private IAction dataSourceAction;

    public UserDefinedLookupEditor(Composite parent, int style) {
        super(parent, style);
        // Children are created before the layout is set; this works because a GridLayout is
        // applied only when the composite is laid out, not when children are added. As an
        // overridable method called from the constructor, any override runs before subclass field
        // initialisers.
        createControl(this);
        setLayout(new GridLayout(2, false));
    }

    protected void createControl(Composite parent) {
        // The first grid row holds the label and the name field, and the toolbar container and
        // table container each span both columns below it, so reordering these calls moves the
        // widgets.
        createNameTextField(parent);
        createContolMenu(parent);
        createTable(parent);
        createTableViewer();
    }

    /**
     * Create the name text field of the user defined lookup
     */
    protected void createNameTextField(Composite parent) {
        Label lblNewLabel = new Label(parent, SWT.NONE);
        lblNewLabel.setText("Name:");

        setNameField(new Text(parent, SWT.BORDER));
        getNameField().setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
    }
    /**
     * Add a modify listener to the name field
     */
	public void addNameModifyListener(ModifyListener listener) {
		// The field is created in the constructor, so this is null only after setNameField(null);
		// the listener is then dropped without notice.
		if (getNameField() != null) {
			getNameField().addModifyListener(listener);
		}
	}

    /**
     * Builds one row with two toolbars: the left one edits fields, and the right one holds only
     * the data source button.
     */
    private void createContolMenu(Composite parent) {
        Composite container = new Composite(parent, SWT.NONE);
        GridData layoutData = new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1);
        layoutData.horizontalSpan = 2;
        container.setLayoutData(layoutData);
        container.setLayout(new GridLayout(2, false));

        ToolBar fieldToolBar = new ToolBar(container, SWT.NONE);
        fieldToolBar.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 1, 1));
        ToolBarManager fieldTBManager = new ToolBarManager(fieldToolBar);

        Action delete = new Action() {
            @Override
            public void run() {
                // The handler is looked up on click rather than when the action is built, so it
                // may be injected after construction but must be set before the button is used;
                // there is no null check here.
                getDeleteSelectedField().onActionPerform();
            }
        };
        delete.setText("Delete");
        delete.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));

        Action add = new Action() {
            @Override
            public void run() {
                getAddNewField().onActionPerform();
            }
        };
        add.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_ADD));
        add.setText("Add Field");

        // Each editor gets its own undo and redo actions, which callers fetch through the getters
        // to connect them to their undo history.
        setUndoAction(new UndoAction());
        setRedoAction(new RedoAction());
        
        fieldTBManager.add(add);
        fieldTBManager.add(delete);
        fieldTBManager.add(getUndoAction());
        fieldTBManager.add(getRedoAction());
        // update(true) creates the SWT tool items from the added contributions; without it the
        // toolbar stays empty.
        fieldTBManager.update(true);

        // SWT.RIGHT places each item's text to the right of its image.
        ToolBar lookupToolBar = new ToolBar(container, SWT.RIGHT);
        ToolBarManager lookupTBManager = new ToolBarManager(lookupToolBar);

        this.dataSourceAction = new Action() {
            @Override
            public void run() {
                getOpenDataSource().onActionPerform();
            }
        };

        this.dataSourceAction.setText("Data Source");
        this.dataSourceAction.setImageDescriptor(DataMapperImages.get().getImageDescriptor("icons/datasource.png"));

        ActionContributionItem dataSourceItem = new ActionContributionItem(this.dataSourceAction);
        // Shows the label next to the icon; by default a toolbar item with an image shows only the
        // image.
        dataSourceItem.setMode(ActionContributionItem.MODE_FORCE_TEXT);
        
        lookupTBManager.add(dataSourceItem);
        lookupTBManager.update(true);
    }

    private void createTable(Composite parent) {
    	// MULTI allows several rows to be selected at once; FULL_SELECTION highlights the whole
    	// row rather than only the first cell.
    	int style = SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION;
        // The table gets its own composite because a TableColumnLayout must be the layout of a
        // composite whose only child is the table.
        Composite container = new Composite(parent, SWT.NONE);
        
        setTable(new Table(container, style));
        GridData gridData = new GridData(SWT.FILL, SWT.FILL, true, true, 1, 1);
        gridData.grabExcessVerticalSpace = true;
        gridData.horizontalSpan = 2;
        // Preferred height of 150 pixels; the area can still grow because it grabs excess vertical
        // space.
        gridData.heightHint = 150;
        container.setLayoutData(gridData);

        getTable().setLinesVisible(true);
        getTable().setHeaderVisible(true);
    	
        TableColumn nameColumn = new TableColumn(getTable(), SWT.LEFT, 0);
        nameColumn.setText("Name");
        nameColumn.setResizable(false);
    	
        TableColumn typeColumn = new TableColumn(getTable(), SWT.LEFT, 1);
        typeColumn.setText("Type");
        typeColumn.setResizable(false);

        TableColumn keyColumn = new TableColumn(getTable(), SWT.LEFT, 2);
        keyColumn.setText("Key");
        keyColumn.setResizable(false);

        TableColumnLayout columnLayout = new TableColumnLayout();
        // Weights 50, 30 and 20 split the width roughly in those proportions, so a 1000 pixel
        // table gives about 500, 300 and 200 pixels, while the minimums of 150, 150 and 50 pixels
        // hold when the table is narrow.
        columnLayout.setColumnData(nameColumn, new ColumnWeightData(50, 150,true));
        columnLayout.setColumnData(typeColumn, new ColumnWeightData(30, 150,true));
        columnLayout.setColumnData(keyColumn, new ColumnWeightData(20, 50,true));
        
    	container.setLayout(columnLayout);
    }

	private void createTableViewer() {
		setTableViewer(new TableViewer(getTable()));
		// Cell editors and a cell modifier are matched to columns through these property keys, so
		// the keys must be set before editing can work.
		getTableViewer().setColumnProperties(columnNames);
		CellEditor[] editors = new CellEditor[columnNames.length];
		
		TextCellEditor textCellEditor = new TextCellEditor(getTable(), SWT.NONE);
		((Text) textCellEditor.getControl()).addVerifyListener(
				new VerifyListener() {
					public void verifyText(VerifyEvent e) {
						// Only the inserted text is checked: pasting a string with a hyphen or
						// space is rejected whole, while a deletion carries empty text, which the
						// pattern matches, so it always passes.
						e.doit = e.text.matches("[a-zA-Z0-9_]*");
					}
				});
		editors[0] = textCellEditor;
		// A read-only combo listing the labels of SimpleMetadataFieldType; its value is the
		// selected index into that labels array, not the label string.
		editors[1] = new ComboBoxCellEditor(getTable(), SimpleMetadataFieldType.labels(), SWT.BORDER | SWT.READ_ONLY);
		// The checkbox editor's value is a Boolean that flips when the cell is activated.
		editors[2] = new CheckboxCellEditor(getTable());
		
		getTableViewer().setCellEditors(editors);
	}

    public String getNameFieldText() {
        // Returns the live text of the field, which exists once the constructor has run.
        return getNameField().getText();
    }

    /**
     * @param tableViewer the tableViewer to set
     */
    public void setTableViewer(TableViewer tableViewer) {
        this.tableViewer = tableViewer;
    }

    /**
     * @return the tableViewer
     */
	public TableViewer getTableViewer() {
		return tableViewer;
	}
    /**
     * @param table the table to set
     */
    public void setTable(Table table) {
        this.table = table;
    }

    /**
     * @return the table
     */
    public Table getTable() {
        return this.table;
    }

    /**
     * @param nameField the nameField to set
     */
    public void setNameField(Text nameField) {
        this.nameField = nameField;
    }

    /**
     * @return the nameField
     */
    public Text getNameField() {
        return nameField;
    }

    /**
     * @param deleteSelectedField the deleteSelectedField to set
     */
    public void setDeleteSelectedField(IActionHandler deleteSelectedField) {
        this.deleteSelectedField = deleteSelectedField;
    }

    /**
     * @return the deleteSelectedField
     */
    public IActionHandler getDeleteSelectedField() {
        return deleteSelectedField;
    }

    /**
     * @param addNewField the addNewField to set
     */
    public void setAddNewField(IActionHandler addNewField) {
        this.addNewField = addNewField;
    }

    /**
     * @return the addNewField
     */
    public IActionHandler getAddNewField() {
        return addNewField;
    }

    /**
     * @param openDataSource the openDataSource to set
     */
    public void setOpenDataSource(IActionHandler openDataSource) {
        this.openDataSource = openDataSource;
    }

    /**
     * @return the openDataSource
     */
    public IActionHandler getOpenDataSource() {
        return openDataSource;
    }

    /**
     * @param undoAction the undoAction to set
     */
    public void setUndoAction(UndoAction undoAction) {
        this.undoAction = undoAction;
    }

    /**
     * @return the undoAction
     */
    public UndoAction getUndoAction() {
        return undoAction;
    }

    /**
     * @param redoAction the redoAction to set
     */
    public void setRedoAction(RedoAction redoAction) {
        this.redoAction = redoAction;
    }

    /**
     * @return the redoAction
     */
    public RedoAction getRedoAction() {
        return redoAction;
    }

    /**
     * Get the datasource action of the lookup
     * @return datasource action
     */
    public IAction getDataSourceAction() {
    	// Exposed so callers can change the data source button's state, such as enabling or
    	// disabling it.
    	return this.dataSourceAction;
    }
}

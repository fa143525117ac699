/*
 * Composite that edits the field list of one GraphMetadata: a toolbar with Add Field, Delete, Undo
 * and Redo sits above a two-column Name/Type table driven by a JFace TableViewer. Adding and
 * deleting run as commands on a CommandStack owned by this editor, and the viewer is patched row
 * by row right after each command. After an undo or redo the whole viewer is refreshed instead.
 * Cell edits do not go through the stack: MetadataFieldCellModifier writes the field directly and
 * a listener repaints that row. The model stays null until setMetadataModel makes it the viewer
 * input.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.actions.RedoAction;
import com.garletia.mule.datamapper.ui.actions.UndoAction;
import com.garletia.mule.datamapper.ui.editor.metadata.commands.AddMetadataFieldCommand;
import com.garletia.mule.datamapper.ui.editor.metadata.commands.RemoveFieldsCommand;
import com.garletia.mule.datamapper.ui.graph.SimpleMetadataFieldType;

import java.util.Arrays;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CommandStackEvent;
import org.eclipse.gef.commands.CommandStackEventListener;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ComboBoxCellEditor;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class MetadataEditor extends Composite {

    public final static String KEY_NAME_COLUMN = "name";

    public final static String KEY_TYPE_COLUMN = "type";

    /**
     * Column properties, in table column order and matching the cell editors array; these are the
     * property strings MetadataFieldCellModifier compares against.
     */
    private String[] columnNames = new String[] { KEY_NAME_COLUMN, KEY_TYPE_COLUMN };

    private Table table;

    private TableViewer tableViewer;

    private GraphMetadata metadata;

    private CommandStack commandStack;

    /**
     * Per-editor counter for default field names; it is pre-incremented, so the first added field
     * is field1, then field2, and setMetadataModel does not reset it.
     */
    private int fieldIdCounter = 0;

    /**
     * Create the composite
     * 
     * @param parent
     * @param style
     */
    public MetadataEditor(Composite parent, int style) {
        super(parent, style);
        // Created before createControl because the toolbar's Undo and Redo actions are built with
        // this stack.
        commandStack = new CommandStack();
        createControl(this);
        commandStack.addCommandStackEventListener(new CommandStackEventListener() {
            @Override
            public void stackChanged(CommandStackEvent event) {
                // Only undo and redo need a full refresh, since addNewElement and deleteSelected
                // update the viewer themselves after executing.
                if (event.getDetail() == CommandStack.POST_UNDO || event.getDetail() == CommandStack.POST_REDO) {
                    getTableViewer().refresh();
                }
            }
        });
    }

    protected void createControl(Composite parent) {
        this.setLayout(new GridLayout());
        
        createContolMenu(parent);
        // The table must exist before createTableViewer wraps it; refreshModel does nothing here
        // because no metadata is set yet.
        createTable(parent);
        createTableViewer();
        refreshModel();
    }

    private void createContolMenu(Composite parent) {
        ToolBar toolBar = new ToolBar(parent, SWT.NONE);
        ToolBarManager manager = new ToolBarManager(toolBar);
        Action delete = new Action() {
            @Override
            public void run() {
                deleteSelected();
            }
        };
        delete.setText("Delete");
        delete.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
        Action add = new Action() {

            @Override
            public void run() {
                addNewElement();
            }

        };
        add.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_ADD));
        add.setText("Add Field");
        manager.add(add);
        manager.add(delete);
        manager.add(new UndoAction(commandStack));
        manager.add(new RedoAction(commandStack));
        manager.update(true);
    }
    
    public void deleteSelected() {
        IStructuredSelection selection = (IStructuredSelection) getTableViewer().getSelection();
        Object[] selectedElements = selection.toArray();
        
        FieldMetadata[] selectedFields = new FieldMetadata[selectedElements.length];
        // Copies the selection into a typed array, so every selected element has to be a
        // FieldMetadata or the copy throws ArrayStoreException; an empty selection gives an empty
        // array.
        selectedFields = Arrays.asList(selectedElements).toArray(selectedFields);
        RemoveFieldsCommand removeCommand = new RemoveFieldsCommand(selectedFields);
        
        // The stack listener does not refresh after a plain execute, so the removed rows are taken
        // out of the viewer one by one below.
        commandStack.execute(removeCommand);
        // remove the fields from the view
        for (FieldMetadata fieldMetadata : selectedFields) {
            getTableViewer().remove(fieldMetadata);
        }
        getTable().setFocus();
        // Puts focus and the selection on the last remaining row.
        getTable().setSelection(getTable().getItems().length - 1);
    }

    public void addNewElement() {
        // The name comes from the counter, so the third add in this editor proposes field3; the
        // field the command created is then appended to the viewer and selected.
        AddMetadataFieldCommand addCommand = new AddMetadataFieldCommand("field" + (++fieldIdCounter), getMetadataModel());
        commandStack.execute(addCommand);
        getTableViewer().add(addCommand.getNewField());
        getTable().setFocus();
        getTable().setSelection(getTable().getItems().length - 1);
    }

    private void createTable(Composite parent) {
        // MULTI lets several fields be deleted at once, and FULL_SELECTION highlights whole rows.
        final int style = SWT.MULTI | SWT.FULL_SELECTION | SWT.BORDER ;
        table = new Table(parent, style);
        final GridData gridData = new GridData(GridData.FILL_BOTH);
        gridData.grabExcessVerticalSpace = true;
        gridData.horizontalSpan = 2;
        table.setLayoutData(gridData);
        table.setLinesVisible(true);
        table.setHeaderVisible(true);
        final TableColumn column = new TableColumn(table, SWT.LEFT, 0);
        column.setText("Name");
        final TableColumn typeColumn = new TableColumn(table, SWT.LEFT, 1);
        typeColumn.setText("Type");
        
        parent.addControlListener(new ControlAdapter() {
            public void controlResized(ControlEvent e) {
               Rectangle area = parent.getClientArea();
               Point preferredSize = table.computeSize(SWT.DEFAULT, SWT.DEFAULT);
               // Usable width is the client width minus both borders and a further fixed 13
               // pixels. For a 400-pixel area with 1-pixel borders and no vertical scrollbar,
               // width is 385, so Type gets 385/3 = 128 and Name the remaining 257.
               int width = area.width - 2*table.getBorderWidth()-13;
               // A vertical scrollbar is expected when the table's preferred height exceeds the
               // client height plus the header height; its width then comes off the column space.
               if (preferredSize.y > area.height + table.getHeaderHeight()) {
                  // Subtract the scrollbar width from the total column width
                  // if a vertical scrollbar will be required
                  Point vBarSize = table.getVerticalBar().getSize();
                  width -= vBarSize.x;
               }
               Point oldSize = table.getSize();
               if (oldSize.x > area.width) {
                  // table is getting smaller so make the columns 
                  // smaller first and then resize the table to
                  // match the client area width
                  typeColumn.setWidth(width/3);
                  column.setWidth(width-typeColumn.getWidth());
                  table.setSize(area.width, area.height);
               } else {
                  // table is getting bigger so make the table 
                  // bigger first and then make the columns wider
                  // to match the client area width
                  table.setSize(area.width, area.height);
                  typeColumn.setWidth(width/3);
                  column.setWidth(width-typeColumn.getWidth());
               }
            }
         });
    }

    private void createTableViewer() {
        tableViewer = new TableViewer(table);
        tableViewer.setColumnProperties(columnNames);
        CellEditor[] editors = new CellEditor[columnNames.length];
        TextCellEditor textCellEditor = new TextCellEditor(table, SWT.NONE);
        ((Text) textCellEditor.getControl()).addVerifyListener(
            new VerifyListener() {
                public void verifyText(VerifyEvent e) {
                    // Vetoes any insertion that contains a character other than a letter, digit or
                    // underscore, so pasting a-b is rejected whole; deletions pass because their
                    // inserted text is empty.
                    e.doit = e.text.matches("[a-zA-Z0-9_]*");
                }
            }
        );
        editors[0] = textCellEditor;
        // Read-only combo over the type labels. Its value is an index into
        // SimpleMetadataFieldType.labels(), and the cell modifier maps that index back through
        // values().
        editors[1] = new ComboBoxCellEditor(table, SimpleMetadataFieldType.labels(), SWT.READ_ONLY | SWT.BORDER);

        tableViewer.setCellEditors(editors);

        tableViewer.setCellModifier(new MetadataFieldCellModifier(new IMetadataFieldListener() {
            @Override
            public void metadataFieldModified(FieldMetadata field) {
                // Repaints only the edited row, after the modifier has written the field.
                getTableViewer().update(field, null);
            }
        }));
        tableViewer.setLabelProvider(new MetadataFieldLabelProvider());
        tableViewer.setContentProvider(new MetadataContentProvider());
    }

    public void setMetadataModel(GraphMetadata metadata) {
        this.metadata = metadata;
        refreshModel();
    }

    protected void refreshModel() {
        // Without a model the viewer input is left as it was.
        if (getMetadataModel() != null) {
            this.getTableViewer().setInput(getMetadataModel());
        }
    }
    
    public GraphMetadata getMetadataModel() {
        return metadata;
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
}

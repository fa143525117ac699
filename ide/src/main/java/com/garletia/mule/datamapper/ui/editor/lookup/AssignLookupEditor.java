/*
 * Builds an SWT form for naming a lookup, choosing whether a missing element is ignored or fails
 * the mapping, and editing a two-column table of search keys. The constructor builds all widgets
 * at once, and getters expose them so a presenter can fill and read them. The toolbar's Add and
 * Delete actions call whatever IActionHandler was set through setAddNew and setDeleteSelected, so
 * both must be set before the toolbar is used. The table is resized by a listener that keeps the
 * Name column at 100 pixels and gives the rest to Expression.
 */
package com.garletia.mule.datamapper.ui.editor.lookup;

import com.garletia.mule.datamapper.ui.IActionHandler;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class AssignLookupEditor extends Composite {

    private Text name;

    private Button failButton;
    private Button ignoreButton;

    public static final String KEY_NAME_COLUMN = "name";
    public static final String KEY_VALUE_COLUMN = "value";

    /**
     * Column properties, in column index order; a cell modifier receives these strings as its
     * property argument.
     */
    private String[] columnNames = new String[] { KEY_NAME_COLUMN, KEY_VALUE_COLUMN };

    private TableViewer lookupKeyTableViewer;

    private IActionHandler deleteSelected;

    private IActionHandler addNew;

    public AssignLookupEditor(Composite parent, int style) {
        super(parent, style);
        // Two grid columns: the label and text box share a row, while the groups span both
        // columns.
        setLayout(new GridLayout(2, false));
        createControl(this);

    }

    protected void createControl(Composite parent) {
        Label label = new Label(parent, SWT.NONE);
        label.setText("Lookup name : ");
        name = new Text(parent, SWT.BORDER);


        GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
        name.setLayoutData(layoutData);

        Group elementNotFoud = new Group(parent, SWT.NONE);
        elementNotFoud.setText("On element not found");
        layoutData = new GridData(GridData.FILL_HORIZONTAL);
        layoutData.horizontalSpan = 2;
        elementNotFoud.setLayoutData(layoutData);
        // Two equal-width columns place the radio buttons side by side; buttons in the same group
        // exclude each other, and neither is selected here.
        elementNotFoud.setLayout(new GridLayout(2, true));
        ignoreButton = new Button(elementNotFoud, SWT.RADIO);
        ignoreButton.setText("Ignore (keep on mapping)");
        failButton = new Button(elementNotFoud, SWT.RADIO);
        failButton.setText("Fail (mapping will stop)");

        Group keys = new Group(parent, SWT.NONE);
        keys.setText("Lookup Search Key");
        layoutData = new GridData(GridData.FILL_BOTH);
        layoutData.horizontalSpan = 2;
        keys.setLayoutData(layoutData);
        keys.setLayout(new GridLayout());
        // The toolbar is created before the table, so in the group's single-column grid it sits
        // above the table.
        createContolMenu(keys);
        createTableViewer(keys);

    }

    private void createContolMenu(final Composite parent) {

        ToolBar ts = new ToolBar(parent, SWT.NONE);
        final ToolBarManager manager = new ToolBarManager(ts);
        // The handler is looked up when the action runs, not when it is created, so
        // setDeleteSelected may be called after construction.
        Action delete = new Action() {
            public void run() {
                getDeleteSelected().onActionPerform();

            }
        };
        delete.setText("Delete");
        delete.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));

        Action add = new Action() {
            public void run() {
                getAddNew().onActionPerform();

            }
        };
        add.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_ADD));
        add.setText("Add Key");
        // Add is added first, so it shows to the left of Delete.
        manager.add(add);
        manager.add(delete);
        // update(true) forces the toolbar items to be created from the added actions.
        manager.update(true);

    }

    public Text getNameTextBox() {
        return name;
    }

    public Button getFailButton() {
        return failButton;
    }

    public Button getIgnoreButton() {
        return ignoreButton;
    }

    /**
     * Adds a label and combo directly to this composite's two-column grid, as a new row below the
     * key group; the returned viewer has no content provider yet.
     */
    public ComboViewer addArgument(String name) {
        Label label = new Label(this, SWT.NONE);
        label.setText(name);
        ComboViewer expressionComboViewer = new ComboViewer(new Combo(this, SWT.NONE));
        return expressionComboViewer;
    }

    public void setArgumentsTableViewer(TableViewer argumentsTableViewer) {
        this.lookupKeyTableViewer = argumentsTableViewer;
    }

    public TableViewer getLookupKeysTableViewer() {
        return lookupKeyTableViewer;
    }

    private void createTableViewer(final Composite parent) {

        // The viewer is created with the default table style and stored through the setter, so
        // getLookupKeysTableViewer returns it from here on.
        setArgumentsTableViewer(new TableViewer(parent));

        final Table table = getLookupKeysTableViewer().getTable();

        table.setLinesVisible(true);
        table.setHeaderVisible(true);
        table.setLayoutData(new GridData(GridData.FILL_BOTH));

        final TableColumn nameColumn = new TableColumn(table, SWT.LEFT, 0);
        nameColumn.setText("Name");
        nameColumn.setResizable(true);
        nameColumn.setWidth(100);

        final TableColumn valueColumn = new TableColumn(table, SWT.LEFT, 1);
        valueColumn.setText("Expression");
        valueColumn.setResizable(true);
        valueColumn.setWidth(100);
        // On each resize of the group, the Name column is reset to 100 pixels and Expression gets
        // the remaining width.
        parent.addControlListener(new ControlAdapter() {

            @Override
            public void controlResized(ControlEvent e) {

                Rectangle area = parent.getClientArea();
                Point preferredSize = table.computeSize(SWT.DEFAULT, SWT.DEFAULT);
                // A fixed 13-pixel allowance is always reserved. For example, a 400-pixel-wide
                // area with a 1-pixel border gives 400 - 2 - 13 = 385, so Expression gets 285.
                int scrollBarWidth = 13;
                int width = area.width - 2 * table.getBorderWidth() - scrollBarWidth;

                // When the preferred height exceeds the area plus the header height, the rows
                // overflow, and the actual vertical bar width is also taken off.
                if (preferredSize.y > area.height + table.getHeaderHeight()) {
                    Point vBarSize = table.getVerticalBar().getSize();
                    width -= vBarSize.x;
                }
                Point oldSize = table.getSize();
                // When shrinking, the columns are narrowed before the table is resized; when
                // growing, the table is resized first. Either way, the columns are not wider than
                // the table between the two steps.
                if (oldSize.x > area.width) {
                    nameColumn.setWidth(100);
                    valueColumn.setWidth(width - nameColumn.getWidth());
                    table.setSize(area.width, area.height);
                }
                else {
                    table.setSize(area.width, area.height);

                    nameColumn.setWidth(100);
                    valueColumn.setWidth(width - nameColumn.getWidth());
                }

            }
        });

        // Uses the "name" and "value" properties that the presenter's cell modifier compares
        // against.
        getLookupKeysTableViewer().setColumnProperties(columnNames);
    }

    public void setDeleteSelected(IActionHandler deleteSelected) {
        this.deleteSelected = deleteSelected;
    }

    public IActionHandler getDeleteSelected() {
        return deleteSelected;
    }

    public void setAddNew(IActionHandler addNew) {
        this.addNew = addNew;
    }

    public IActionHandler getAddNew() {
        return addNew;
    }

}

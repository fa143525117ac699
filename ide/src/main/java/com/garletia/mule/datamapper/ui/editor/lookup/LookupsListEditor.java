/*
 * Shows the lookup tables of the open data mapper flow as table rows, with a toolbar to add,
 * delete and edit them. The constructor builds the toolbar, the table and its viewer, and then
 * registers bus listeners. These listeners add, remove or refresh rows when lookups are added,
 * removed or edited, and they load a flow when one is opened. Toolbar changes go through
 * presenter-backed dialogs or through a command on the shared command stack, and each of these
 * receives the flow that open last stored. Delete and edit act on the first selected row and are
 * enabled only while a row is selected.
 */
package com.garletia.mule.datamapper.ui.editor.lookup;

import com.garletia.mule.datamapper.ui.editor.IDataMapperEditor;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IAddLookupTableListener;
import com.garletia.mule.datamapper.ui.editor.event.IEditLookupTableListener;
import com.garletia.mule.datamapper.ui.editor.event.IOpenDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.editor.event.IRemoveLookupTableListener;
import com.garletia.mule.datamapper.ui.editor.lookup.commands.RemoveLookupCommand;
import com.garletia.mule.datamapper.ui.editor.lookup.presenter.EditCSVLookupPresenter;
import com.garletia.mule.datamapper.ui.editor.lookup.presenter.EditDataBaseLookupPresenter;
import com.garletia.mule.datamapper.ui.editor.lookup.presenter.EditUserDefinedLookupPresenter;
import com.garletia.mule.datamapper.ui.editor.lookup.presenter.NewCSVLookupPresenter;
import com.garletia.mule.datamapper.ui.editor.lookup.presenter.NewDataBaseLookupPresenter;
import com.garletia.mule.datamapper.ui.editor.lookup.presenter.NewUserDefinedLookupPresenter;
import com.garletia.mule.datamapper.ui.graph.ICSVLookupTable;
import com.garletia.mule.datamapper.ui.graph.IDataBaseLookupTable;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.ILookupTable;
import com.garletia.mule.datamapper.ui.graph.IUserDefinedLookupTable;
import com.garletia.mule.datamapper.ui.graph.LookupType;
import com.garletia.mule.datamapper.ui.utils.DataMapperImages;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;
import com.garletia.mule.datamapper.ui.widget.DropdownAction;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.jface.viewers.IOpenListener;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.OpenEvent;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.mule.tooling.utils.eventbus.EventBus;

/**
 * Table presentation of the lookup tables of a data mapper flow.
 * 
 */
public class LookupsListEditor extends Composite implements IDataMapperEditor {

	/**
	 * These keys are the viewer's column properties, and LookupFieldCellModifier matches the name
	 * and type keys as edited property names.
	 */
	public final static String KEY_NAME_COLUMN = "name";
	public final static String KEY_ID_COLUMN = "id";
	public final static String KEY_TYPE_COLUMN = "type";
	public final static String KEY_KEYS_COLUMN = "keys";

	/**
	 * The order follows the column indexes 0 to 3 that createTable gives the Name, Id, Type and
	 * Keys columns.
	 */
	private String columnNames[] = {KEY_NAME_COLUMN, KEY_ID_COLUMN, KEY_TYPE_COLUMN, KEY_KEYS_COLUMN};
	private Table table;
	private TableViewer tableViewer;
	private IDataMapperFlow flow;
	private final CommandStack commandStack;
	private final EventBus bus;
	/**
	 * Delete and edit are kept as fields so that the selection listener can enable or disable
	 * them.
	 */
	private Action delete;
	private Action edit;

	/**
	 * Create new instance of <code>LookupsListEditor</code>
	 * 
	 * @param parent
	 * @param style
	 * @param commandStack
	 * @param bus
	 */
	public LookupsListEditor(Composite parent, int style, CommandStack commandStack, EventBus bus) {
		super(parent, style);
		this.commandStack = commandStack;
		this.bus = bus;
		// Must run first, because the selection listener added below needs tableViewer to exist
		// and toggles the delete and edit actions that it creates.
		createControl(this);
		// A later listener for the same event refreshes the whole viewer, so an added lookup is
		// both inserted as a row and refreshed.
		bus.registerListener(DataMapperEventTypes.ON_LOOKUP_ADDED, new IAddLookupTableListener() {

			public void addILookupTable(ILookupTable lookup) {
				tableViewer.add(lookup);
			}
		});
		bus.registerListener(DataMapperEventTypes.ON_LOOKUP_REMOVED, new IRemoveLookupTableListener() {

			@Override
			public void removeLookupTable(ILookupTable lookup) {
				tableViewer.remove(lookup);
			}
		});
		// Enablement follows only the first selected element, so the actions turn off once the
		// selection becomes empty.
		tableViewer.addSelectionChangedListener(new ISelectionChangedListener() {

			@Override
			public void selectionChanged(SelectionChangedEvent event) {
				IStructuredSelection sm = (IStructuredSelection) getTableViewer().getSelection();
				ILookupTable selectedElement = (ILookupTable) sm.getFirstElement();
				delete.setEnabled(selectedElement != null);
				edit.setEnabled(selectedElement != null);

			}
		});
		// Opening a flow on the bus replaces the viewer input through open, which also sets the
		// flow that the actions use.
		bus.registerListener(DataMapperEventTypes.ON_OPEN_DATAMAPPER_FLOW, new IOpenDataMapperFlowListener() {
			public void onOpenDataMapperFlow(IDataMapperFlow dmflow) {
				open(dmflow);
			}
		});
		bus.registerListener(DataMapperEventTypes.ON_LOOKUP_ADDED, new IAddLookupTableListener() {

			public void addILookupTable(ILookupTable lookup) {
				getTableViewer().refresh();
			}
		});
		bus.registerListener(DataMapperEventTypes.ON_LOOKUP_REMOVED, new IRemoveLookupTableListener() {

			@Override
			public void removeLookupTable(ILookupTable lookup) {
				getTableViewer().refresh();
			}
		});

		bus.registerListener(DataMapperEventTypes.ON_LOOKUP_EDITED, new IEditLookupTableListener() {

			public void editLookupTable(ILookupTable lookupTable) {
				getTableViewer().refresh();
			}
		});
	}

	protected void createControl(Composite parent) {
		// Two grid columns: the toolbar takes the first cell, and the table spans both columns on
		// the next row.
		setLayout(new GridLayout(2, false));
		setLayoutData(new GridData(GridData.FILL_BOTH));
		createContolMenu(parent);
		createTable(parent);
		createTableViewer();
	}

	private void createContolMenu(final Composite parent) {
		ToolBar ts = new ToolBar(parent, SWT.NONE);
		ToolBarManager manager = new ToolBarManager(ts);

		delete = new Action() {

			public void run() {
				IStructuredSelection sm = (IStructuredSelection) getTableViewer().getSelection();
				ILookupTable selectedElement = (ILookupTable) sm.getFirstElement();
				if (selectedElement != null) {
					// A CONFIRM dialog returns true only when the user accepts, so cancelling or
					// closing it deletes nothing.
					boolean confirmDelete = MessageDialog.open(MessageDialog.CONFIRM, getShell(), "Confirm Delete", "Are you sure you want to delete lookup '" + selectedElement.getName() + "'?", SWT.NONE);
					if (confirmDelete) {
						// The removal runs as a command on the stack; the bus is passed to the
						// command, and the row is not removed here.
						commandStack.execute(new RemoveLookupCommand(flow, selectedElement, bus));
					}
				}

			}
		};
		delete.setText("Delete Lookup");
		delete.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
		delete.setDisabledImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_DELETE_DISABLED));
		// Starts disabled because no row is selected when the editor is built.
		delete.setEnabled(false);

		final Action addUserDefined = new Action() {

			public void run() {
				NewUserDefinedLookupPresenter createNewDBLookup = new NewUserDefinedLookupPresenter(flow, commandStack, bus);
				TitleAreaDialog createEditorDialog = new WidgetUtils().createEditorDialog(UserDefinedLookupEditor.class, createNewDBLookup, "Create User defined Lookup", "Fill the properties to create a user defined lookup");
				createEditorDialog.open();
			}
		};
		addUserDefined.setText("Add User Defined");
		Action addCSV = new Action("Add CSV", Action.AS_DROP_DOWN_MENU) {

			public void run() {
				NewCSVLookupPresenter createNewDBLookup = new NewCSVLookupPresenter(flow, commandStack, bus);
				TitleAreaDialog createEditorDialog = new WidgetUtils().createEditorDialog(CSVLookupEditor.class, createNewDBLookup, "Create User defined Lookup", "Fill the properties to create a user defined lookup");
				createEditorDialog.open();
			}
		};
		Action addDB = new Action("Add Database Lookup", Action.AS_DROP_DOWN_MENU) {

			public void run() {
				// The database presenter comes from a static factory, while the user-defined and
				// CSV presenters are constructed directly.
				NewDataBaseLookupPresenter createNewDBLookup = NewDataBaseLookupPresenter.createNewDBLookup(flow, commandStack, bus);
				TitleAreaDialog createEditorDialog = new WidgetUtils().createEditorDialog(DataBaseLookupEditor.class, createNewDBLookup, "Create DB Lookup", "Fill the properties to create a db lookup");
				createEditorDialog.open();
			}
		};

		edit = new Action() {

			public void run() {
				editSelected();
			}

		};

		edit.setImageDescriptor(DataMapperImages.get().getImageDescriptor("/icons/edit.gif"));
		edit.setText("Edit Lookup");
		edit.setEnabled(false);

		// A single toolbar button offers the three add actions, which are placed in the toolbar
		// only through this dropdown.
		DropdownAction addAction = new DropdownAction("Add Lookup", getShell());
		addAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_ADD));
		addAction.addAction(addUserDefined);
		addAction.addAction(addCSV);
		addAction.addAction(addDB);
		manager.add(addAction);
		manager.add(delete);
		manager.add(edit);
		// Forces the toolbar manager to build its items now that all actions have been added.
		manager.update(true);
	}

	private void createTable(final Composite parent) {
		// MULTI allows several rows to be selected, but delete and edit use only the first one.
		int style = SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION;
		setTable(new Table(parent, style));
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalSpan = 2;
		getTable().setLayoutData(gridData);

		getTable().setLinesVisible(true);
		getTable().setHeaderVisible(true);

		final TableColumn column = new TableColumn(getTable(), SWT.LEFT, 0);
		column.setText("Name");

		final TableColumn idColumn = new TableColumn(getTable(), SWT.LEFT, 1);
		idColumn.setText("Id");

		final TableColumn typeColumn = new TableColumn(getTable(), SWT.LEFT, 2);
		typeColumn.setText("Type");

		final TableColumn keysColumn = new TableColumn(getTable(), SWT.LEFT, 3);
		keysColumn.setText("Keys");
		// Recomputes the column widths each time the parent resizes: Keys is fixed at 300, Id and
		// Type at 150 each, and Name takes what remains.
		parent.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				Rectangle area = parent.getClientArea();
				Point preferredSize = table.computeSize(SWT.DEFAULT, SWT.DEFAULT);

				// Example: a client area 1000 wide with a 1-pixel border gives 998, minus the
				// fixed 13 gives 985, and without a vertical bar Name gets 985 - 600 = 385.
				int width = area.width - 2 * table.getBorderWidth();
				int scrollBarWidth = 13;
				width = width - scrollBarWidth;
				// A vertical bar is needed when the table's preferred height is greater than the
				// visible height plus the header height, and its width is then taken from the
				// space left for Name.
				if (preferredSize.y > area.height + table.getHeaderHeight()) {
					// Subtract the scrollbar width from the total column width
					// if a vertical scrollbar will be required
					Point vBarSize = table.getVerticalBar().getSize();
					width -= vBarSize.x;
				}
				Point oldSize = table.getSize();
				if (oldSize.x > area.width) {
					// table is getting smaller so set the columns before resizing the table
					keysColumn.setWidth(300);
					idColumn.setWidth(150);
					typeColumn.setWidth(150);
					// Name can become narrow or negative when the area is narrower than the 600
					// held by the fixed columns plus the margins.
					column.setWidth(width - keysColumn.getWidth() - idColumn.getWidth() - typeColumn.getWidth());
					table.setSize(area.width, area.height);
				} else {
					// When the table is growing, it is resized first and the columns are set
					// after.
					table.setSize(area.width, area.height);
					keysColumn.setWidth(300);
					idColumn.setWidth(150);
					typeColumn.setWidth(150);
					column.setWidth(width - keysColumn.getWidth() - idColumn.getWidth() - typeColumn.getWidth());
				}
			}
		});

	}

	private void createTableViewer() {

		setTableViewer(new TableViewer(getTable()));
		// These property names are what a cell modifier receives to tell which column is being
		// edited.
		getTableViewer().setColumnProperties(columnNames);
		getTableViewer().setLabelProvider(new LookupsListLabelProvider());
		getTableViewer().setContentProvider(new LookupsListContentProvider());
		// Opening a row, for example by double-click, runs the same edit path as the Edit Lookup
		// action.
		getTableViewer().addOpenListener(new IOpenListener() {

			public void open(OpenEvent event) {
				editSelected();
			}
		});
	}

	/**
	 * @param tableViewer
	 *            the tableViewer to set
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
	 * @param table
	 *            the table to set
	 */
	public void setTable(Table table) {
		this.table = table;
	}

	/**
	 * @return the table
	 */
	public Table getTable() {
		return table;
	}

	@Override
	public void open(IDataMapperFlow mapperFlow) {
		// The add, delete and edit actions read this field each time they run, so they always act
		// on the flow opened last.
		flow = mapperFlow;
		getTableViewer().setInput(flow);
		getTableViewer().refresh();
	}

	@Override
	public void close() {
	}

	@Override
	public void save() {
	}

	protected void editSelected() {
		IStructuredSelection sm = (IStructuredSelection) getTableViewer().getSelection();
		ILookupTable selectedElement = (ILookupTable) sm.getFirstElement();
		if (selectedElement != null) {
			LookupType lookupType = selectedElement.getType();

			// The branch on the lookup type picks the matching presenter and editor class; a type
			// outside these three opens no dialog.
			if (lookupType == LookupType.UserDefined) {
				EditUserDefinedLookupPresenter presenter = new EditUserDefinedLookupPresenter(flow, (IUserDefinedLookupTable) selectedElement, commandStack, bus);
				TitleAreaDialog createEditorDialog = new WidgetUtils().createEditorDialog(UserDefinedLookupEditor.class, presenter, "Edit User defined Lookup", "Edit the properties of lookup");
				// Only the user-defined branch also calls setModel on its presenter, after the
				// dialog is created and before it opens.
				presenter.setModel((IUserDefinedLookupTable) selectedElement);
				createEditorDialog.open();
			} else if (lookupType == LookupType.CSV) {
				EditCSVLookupPresenter presenter = new EditCSVLookupPresenter(flow, (ICSVLookupTable) selectedElement, commandStack, bus);
				TitleAreaDialog createEditorDialog = new WidgetUtils().createEditorDialog(CSVLookupEditor.class, presenter, "Edit CSV Lookup", "Edit the properties of lookup");
				createEditorDialog.open();
			} else if (lookupType == LookupType.DataBase) {
				EditDataBaseLookupPresenter presenter = new EditDataBaseLookupPresenter(flow, (IDataBaseLookupTable) selectedElement, commandStack, bus);
				TitleAreaDialog createEditorDialog = new WidgetUtils().createEditorDialog(DataBaseLookupEditor.class, presenter, "Edit Data Base Lookup", "Edit the properties of lookup");
				createEditorDialog.open();
			}
			// Runs after the dialog's open returns; a null property list makes the viewer relabel
			// every column of the row.
			tableViewer.update(selectedElement, null);
		}
	}
}

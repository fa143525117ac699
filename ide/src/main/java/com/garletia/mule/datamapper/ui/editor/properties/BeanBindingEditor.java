/*
 * Shows a two-column table of source class to bind class pairs held in a MappingBindings model,
 * and lets the user add or delete pairs from a toolbar. The constructor builds the toolbar, then
 * the table, then its JFace viewer; setBindings then gives the model's list to the viewer as
 * input. Each add or delete changes the model first and refreshes the viewer afterwards. A resize
 * listener on the parent splits the usable width between the two columns, and the metadata model
 * is only stored and used to decide whether refreshModel refreshes.
 */
package com.garletia.mule.datamapper.ui.editor.properties;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.graph.impl.MappingBinding;
import com.garletia.mule.datamapper.ui.graph.impl.MappingBindings;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.CellEditor;
import org.eclipse.jface.viewers.ICellModifier;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.TextCellEditor;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Image;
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

public class BeanBindingEditor extends Composite {

	/**
	 * Column property keys; the viewer identifies its columns by these in the order of
	 * columnNames, and the cell modifier checks for the source key to choose which field to
	 * change.
	 */
	public static final String KEY_SOURCE_COLUMN = "source";
	public static final String KEY_TARGET_COLUMN = "target";

	/**
	 * Index 0 is the Source column and index 1 the Bind Class column; the array's length also
	 * sizes the cell editor array.
	 */
	private String columnNames[] = { KEY_SOURCE_COLUMN, KEY_TARGET_COLUMN };

	private Table table;

	private TableViewer tableViewer;

	private GraphMetadata metadata;

	private MappingBindings bindings;

	public BeanBindingEditor(Composite parent, int style) {
		super(parent, style);
		createControl(this);
	}

	/**
	 * Order matters: the table must exist before createTableViewer wraps it, and the viewer must
	 * exist before refreshModel can use it. At construction the metadata is still null, so the
	 * final refresh does nothing.
	 */
	protected void createControl(Composite parent) {
		setLayout(new GridLayout());
		createContolMenu(parent);
		createTable(parent);
		createTableViewer();
		refreshModel();
	}

	/**
	 * Builds a toolbar whose two actions delegate to addNewElement and deleteSelected; Add is
	 * added first, so it sits to the left of Delete.
	 */
	private void createContolMenu(Composite parent) {
		ToolBar toolBar = new ToolBar(parent, SWT.NONE);
		ToolBarManager manager = new ToolBarManager(toolBar);

		Action actCut = new Action() {
			public void run() {
				deleteSelected();
			}
		};
		actCut.setText("Delete Bind");
		actCut.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages()
				.getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));

		Action actAddCust = new Action() {
			public void run() {
				addNewElement();
			}
		};
		actAddCust.setImageDescriptor(PlatformUI.getWorkbench()
				.getSharedImages()
				.getImageDescriptor(ISharedImages.IMG_OBJ_ADD));
		actAddCust.setText("Add Bind");

		manager.add(actAddCust);
		manager.add(actCut);
		// Forcing the update makes the manager create toolbar items for the actions just added.
		manager.update(true);
	}

	/**
	 * Removes every selected binding from the model, then focuses the table, selects its last row
	 * and refreshes the viewer so removed rows disappear. With an empty selection the loop does
	 * nothing, but focus, selection and refresh still run. The model comes from setBindings, so
	 * that must have been called first.
	 */
	public void deleteSelected() {
		IStructuredSelection selections = (IStructuredSelection) getTableViewer()
				.getSelection();
		for (Object element : selections.toArray()) {
			MappingBinding currElem = (MappingBinding) element;
			getBindings().removeBinding(currElem);
		}

		getTable().setFocus();
		getTable().setSelection(getTable().getItems().length - 1);
		getTableViewer().refresh();
	}

	/**
	 * Opens the bind selector dialog modally; only when it closes with OK is the dialog's binding
	 * added to the model and the viewer refreshed. Cancel leaves the model unchanged.
	 */
	public void addNewElement() {
		BeanBindPanelSelector factoryPanelSelector = new BeanBindPanelSelector(
				getShell());
		int res = factoryPanelSelector.open();
		if (res == Dialog.OK) {
			getBindings().addBinding(factoryPanelSelector.getBind());
			getTableViewer().refresh();
		}
	}

	/**
	 * Creates the multi-select, full-row table with two left-aligned columns, and keeps their
	 * widths in step with the parent's client area on every resize.
	 */
	private void createTable(Composite parent) {
		int style = SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION;
		setTable(new Table(parent, style));
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalSpan = 2;

		// Preferred height of 100 pixels, which the grid layout uses instead of a height computed
		// from the rows.
		gridData.heightHint = 100;

		getTable().setLayoutData(gridData);

		getTable().setLinesVisible(true);
		getTable().setHeaderVisible(true);

		// Create columns fo the table
		TableColumn column = new TableColumn(getTable(), SWT.LEFT, 0);
		column.setText("Source");
		final TableColumn typeColumn = new TableColumn(getTable(), SWT.LEFT, 1);
		typeColumn.setText("Bind Class");
		parent.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				Rectangle area = parent.getClientArea();
				Point preferredSize = table.computeSize(SWT.DEFAULT,
						SWT.DEFAULT);
				// Usable column width is the client width minus the border on both sides and a
				// fixed 13 pixel allowance. For example, a 400 pixel area with a 1 pixel border
				// gives 400 - 2 - 13 = 385.
				int width = area.width - 2 * table.getBorderWidth();

				int scrollBarWidth = 13; // not sure
				width -= scrollBarWidth;

				// A vertical bar is expected when the table's preferred height is greater than the
				// area height plus the header height; the bar's width is then subtracted as well.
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
					typeColumn.setWidth(width / 2);
					// Source takes the remainder, so the two widths always add up to width; with
					// 385, Bind Class gets 192 and Source gets 193.
					column.setWidth(width - typeColumn.getWidth());
					table.setSize(area.width, area.height);
				} else {
					// table is getting bigger so make the table
					// bigger first and then make the columns wider
					// to match the client area width
					table.setSize(area.width, area.height);
					typeColumn.setWidth(width / 2);
					column.setWidth(width - typeColumn.getWidth());
				}
			}
		});
	}

	/**
	 * Wraps the table in a TableViewer keyed by columnNames, gives both columns free-text cell
	 * editors, and sets the label and content providers. With ArrayContentProvider, each element
	 * of the list passed in setBindings becomes one row.
	 */
	private void createTableViewer() {
		setTableViewer(new TableViewer(getTable()));
		getTableViewer().setColumnProperties(columnNames);

		// Create the cell editors
		CellEditor[] editors = new CellEditor[columnNames.length];

		// Column 1 : Source class (Free text)
		editors[0] = new TextCellEditor(getTable(), SWT.NONE);

		// Column 2 : Bind class (Free text)
		editors[1] = new TextCellEditor(getTable(), SWT.NONE);

		// Assign the cell editors to the viewer
		getTableViewer().setCellEditors(editors);
		getTableViewer().setLabelProvider(new FactoryLabelProvider());
		getTableViewer().setContentProvider(new ArrayContentProvider());

	}

	/**
	 * Stores the metadata and refreshes the viewer only if it is non-null; passing null replaces
	 * the stored value without a refresh.
	 */
	public void setMetadataModel(GraphMetadata newMetadata) {
		metadata = newMetadata;
		refreshModel();
	}

	/**
	 * Refreshes the viewer only when metadata is non-null.
	 */
	protected void refreshModel() {
		if (getMetadataModel() != null) {
			getTableViewer().refresh();
		}
	}

	public GraphMetadata getMetadataModel() {
		return metadata;
	}

	/**
	 * Renders a MappingBinding row: column 0 shows its source class, column 1 its target class,
	 * and any other index an empty string. No column has an image.
	 */
	public class FactoryLabelProvider extends LabelProvider implements
			ITableLabelProvider {

		@Override
		public String getColumnText(Object element, int columnIndex) {
			String result = "";
			MappingBinding field = (MappingBinding) element;
			switch (columnIndex) {
			case 0:
				result = field.getSourceClass();
				break;
			case 1:
				result = field.getTargetClass();
				break;
			}
			return result;
		}

		@Override
		public Image getColumnImage(Object element, int columnIndex) {
			return null;
		}
	}

	/**
	 * Reads and writes a MappingBinding's fields by column property: the source key addresses the
	 * source class, and any other property addresses the target class.
	 */
	public class FactoryCellModifier implements ICellModifier {

		@Override
		public void modify(Object element, String property, Object value) {
			// Null or empty input is ignored, so this modifier never sets a class name to an empty
			// string.
			if (value == null || StringUtils.isEmpty(value.toString())) {
				return;
			}
			if (property.equals(KEY_SOURCE_COLUMN)) {
				((MappingBinding) element).setSourceClass(String.valueOf(value));
			} else {
				((MappingBinding) element).setTargetClass(String.valueOf(value));
			}
		}

		@Override
		public Object getValue(Object element, String property) {
			if (property.equals(KEY_SOURCE_COLUMN)) {
				return ((MappingBinding) element).getSourceClass();
			}
			return ((MappingBinding) element).getTargetClass();
		}

		@Override
		public boolean canModify(Object element, String property) {
			// Every cell of every row counts as editable.
			return true;
		}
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

	public MappingBindings getBindings() {
		return bindings;
	}

	/**
	 * Stores the model and sets its binding list as the viewer input. A null argument throws
	 * NullPointerException, and add and delete use the stored model, so this must run before them.
	 */
	public void setBindings(MappingBindings factories) {
		this.bindings = factories;
		getTableViewer().setInput(factories.getBindings());
	}

}

/*
 * Shows a two-column table of source class to factory class pairs held in a MappingFactories
 * model, and lets the user add or delete them from a toolbar. The constructor builds the toolbar,
 * the table and the JFace viewer in that order; setFactories later gives the model's list to the
 * viewer as input. Add opens BeanFactoryPanelSelector and stores its result, delete removes the
 * selected rows. Both change the model first and then refresh the viewer. A resize listener on the
 * parent keeps the column widths matched to the available width.
 */
package com.garletia.mule.datamapper.ui.editor.properties;

import com.tordarel.commons.utils.StringUtils;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.graph.impl.MappingFactories;
import com.garletia.mule.datamapper.ui.graph.impl.MappingFactory;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.dialogs.TitleAreaDialog;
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

public class BeanFactoryEditor extends Composite {

	/**
	 * Property keys naming the two viewer columns; the cell modifier treats the source key as the
	 * source class and anything else as the factory class.
	 */
	public static final String KEY_SOURCE_COLUMN = "source";
	public static final String KEY_TARGET_COLUMN = "target";

	private String columnNames[] = { KEY_SOURCE_COLUMN, KEY_TARGET_COLUMN };

	private Table table;

	private TableViewer tableViewer;

	private GraphMetadata metadata;

	private MappingFactories factories;

	public BeanFactoryEditor(Composite parent, int style) {
		super(parent, style);
		createControl(this);
	}

	/**
	 * The table has to exist before the viewer wraps it. Metadata is null at this point, so the
	 * closing refreshModel has no effect.
	 */
	protected void createControl(Composite parent) {
		setLayout(new GridLayout());
		createContolMenu(parent);
		createTable(parent);
		createTableViewer();
		refreshModel();
	}

	/**
	 * Toolbar with Add Factory followed by Delete Factory; each action only calls addNewElement or
	 * deleteSelected.
	 */
	private void createContolMenu(Composite parent) {
		ToolBar toolBar = new ToolBar(parent, SWT.NONE);
		ToolBarManager manager = new ToolBarManager(toolBar);

		Action actCut = new Action() {
			public void run() {
				deleteSelected();
			}
		};
		actCut.setText("Delete Factory");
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
		actAddCust.setText("Add Factory");

		manager.add(actAddCust);
		manager.add(actCut);
		manager.update(true);
	}

	/**
	 * Removes each selected factory from the model, then focuses the table, selects its last row
	 * and refreshes the viewer. An empty selection removes nothing, but the remaining steps still
	 * run. The model is only set through setFactories, which must come first.
	 */
	public void deleteSelected() {
		IStructuredSelection selections = (IStructuredSelection) getTableViewer()
				.getSelection();
		for (Object element : selections.toArray()) {
			MappingFactory currElem = (MappingFactory) element;
			getFactories().removeFactory(currElem);
		}

		getTable().setFocus();
		getTable().setSelection(getTable().getItems().length - 1);
		getTableViewer().refresh();
	}

	/**
	 * Only an OK result adds the dialog's factory to the model and refreshes the viewer. The
	 * dialog ensures both class names are non-empty before it returns OK.
	 */
	public void addNewElement() {
		BeanFactoryPanelSelector factoryPanelSelector = new BeanFactoryPanelSelector(
				getShell());
		int res = factoryPanelSelector.open();
		if (res == TitleAreaDialog.OK) {
			getFactories().addFactory(factoryPanelSelector.getMappingFactory());
			getTableViewer().refresh();
		}
	}

	/**
	 * Multi-select, full-row table with Source and Factory columns, resized with the parent's
	 * client area.
	 */
	private void createTable(Composite parent) {
		int style = SWT.MULTI | SWT.BORDER | SWT.FULL_SELECTION;
		setTable(new Table(parent, style));
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.grabExcessVerticalSpace = true;
		gridData.horizontalSpan = 2;

		// The grid layout uses this 100 pixel preferred height instead of one computed from the
		// row count.
		gridData.heightHint = 100;

		getTable().setLayoutData(gridData);

		getTable().setLinesVisible(true);
		getTable().setHeaderVisible(true);

		// Create columns fo the table
		final TableColumn column = new TableColumn(getTable(), SWT.LEFT, 0);
		column.setText("Source");
		final TableColumn typeColumn = new TableColumn(getTable(), SWT.LEFT, 1);
		typeColumn.setText("Factory");
		parent.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				Rectangle area = parent.getClientArea();
				Point preferredSize = table.computeSize(SWT.DEFAULT,
						SWT.DEFAULT);
				// Usable column width: client width minus twice the border and a fixed 13 pixels.
				// For example, 300 - 2 * 1 - 13 = 285.
				int width = area.width - 2 * table.getBorderWidth();

				int scrollBarWidth = 13; // not sure
				width -= scrollBarWidth;

				// When the table's preferred height is greater than the area height plus the
				// header height, a vertical bar is assumed and its width is subtracted as well.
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
					// Source gets whatever Factory does not, so the sum always equals width; with
					// 285, Factory gets 142 and Source gets 143.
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
	 * Wraps the table in a viewer keyed by columnNames, installs a text cell editor per column,
	 * and renders rows through FactoryLabelProvider from the array or collection given in
	 * setFactories.
	 */
	private void createTableViewer() {
		setTableViewer(new TableViewer(getTable()));
		getTableViewer().setColumnProperties(columnNames);

		// Create the cell editors
		CellEditor[] editors = new CellEditor[columnNames.length];

		// Column 1 : Source class (Free text)
		editors[0] = new TextCellEditor(getTable(), SWT.NONE);

		// Column 2 : Factory class (Free text)
		editors[1] = new TextCellEditor(getTable(), SWT.NONE);

		// Assign the cell editors to the viewer
		getTableViewer().setCellEditors(editors);
		getTableViewer().setLabelProvider(new FactoryLabelProvider());
		getTableViewer().setContentProvider(new ArrayContentProvider());

	}

	/**
	 * Stores the metadata; the viewer is refreshed only when the new value is non-null.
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
	 * Column 0 shows a factory's source class and column 1 its target class; any other index
	 * yields an empty string, and no images are drawn.
	 */
	public class FactoryLabelProvider extends LabelProvider implements
			ITableLabelProvider {

		@Override
		public String getColumnText(Object element, int columnIndex) {
			String result = "";
			MappingFactory field = (MappingFactory) element;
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
	 * Maps column properties onto MappingFactory fields: the source key reads and writes the
	 * source class, and every other property the target class.
	 */
	public class FactoryCellModifier implements ICellModifier {

		@Override
		public void modify(Object element, String property, Object value) {
			// Null or empty values are dropped, so an edit can never blank out a class name.
			if (value == null || StringUtils.isEmpty(value.toString())) {
				return;
			}
			if (property.equals(KEY_SOURCE_COLUMN)) {
				((MappingFactory) element).setSourceClass(String.valueOf(value));
			} else {
				((MappingFactory) element).setTargetClass(String.valueOf(value));
			}
		}

		@Override
		public Object getValue(Object element, String property) {
			if (property.equals(KEY_SOURCE_COLUMN)) {
				return ((MappingFactory) element).getSourceClass();
			}
			return ((MappingFactory) element).getTargetClass();
		}

		@Override
		public boolean canModify(Object element, String property) {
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

	public MappingFactories getFactories() {
		return factories;
	}

	/**
	 * Stores the model and sets its factory list as the viewer input; a null argument throws
	 * NullPointerException on the getFactories() call.
	 */
	public void setFactories(MappingFactories factories) {
		this.factories = factories;
		getTableViewer().setInput(factories.getFactories());
	}

}

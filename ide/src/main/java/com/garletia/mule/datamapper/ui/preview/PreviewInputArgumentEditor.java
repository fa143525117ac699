/*
 * Builds a composite holding a three-column table viewer for input arguments (name, type, value).
 * When the composite resizes, the value column is kept filling the remaining width. The column
 * property keys are what cell modifiers compare to tell which column a cell belongs to.
 */
package com.garletia.mule.datamapper.ui.preview;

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

public class PreviewInputArgumentEditor extends Composite {

	public static final String KEY_NAME_COLUMN = "name";
	public static final String KEY_TYPE_COLUMN = "type";
	public static final String KEY_VALUE_COLUMN = "value";

	/**
	 * The order must match column indexes 0, 1 and 2 below, because JFace maps each column index
	 * to the property at the same position.
	 */
	private String[] columnNames = new String[] { KEY_NAME_COLUMN, KEY_TYPE_COLUMN, KEY_VALUE_COLUMN };

	private TableViewer argumentsTableViewer;

	public PreviewInputArgumentEditor(final Composite parent, int style) {
		super(parent, style);
		setLayout(new GridLayout());
		createControl();
	}

	protected void createControl() {
		createTableViewer(this);
	}

	private void createTableViewer(final Composite parent) {

		setArgumentsTableViewer(new TableViewer(parent));
		final Table table = getArgumentsTableViewer().getTable();
		table.setLinesVisible(true);
		table.setHeaderVisible(true);
		table.setLayoutData(new GridData(GridData.FILL_BOTH));

		final TableColumn nameColumn = new TableColumn(table, SWT.LEFT, 0);
		nameColumn.setText("Name");
		nameColumn.setResizable(true);
		nameColumn.setWidth(100);

		final TableColumn typeColumn = new TableColumn(table, SWT.LEFT, 1);
		typeColumn.setText("Type");
		typeColumn.setResizable(true);
		typeColumn.setWidth(100);

		final TableColumn valueColumn = new TableColumn(table, SWT.LEFT, 2);
		valueColumn.setText("Value");
		valueColumn.setResizable(true);
		valueColumn.setWidth(100);

		// Recomputes widths on each resize: name and type stay at 100 pixels and the value column
		// takes the rest. For example, a client width of 400 with a border of 1 gives 400 - 2 - 13
		// = 385, leaving 185 for the value column. If the rows need more height than is visible,
		// the vertical bar's width is also taken off.
		parent.addControlListener(new ControlAdapter() {
			public void controlResized(ControlEvent e) {
				Rectangle area = parent.getClientArea();
				Point preferredSize = table.computeSize(SWT.DEFAULT, SWT.DEFAULT);
				int scrollBarWidth = 13;
				int width = area.width - 2 * table.getBorderWidth() - scrollBarWidth;
				if (preferredSize.y > area.height + table.getHeaderHeight()) {
					Point vBarSize = table.getVerticalBar().getSize();
					width -= vBarSize.x;
				}
				Point oldSize = table.getSize();
				// When shrinking, the columns are narrowed before the table is; when growing, the
				// table is widened first. In both cases the columns are not wider than the table
				// in between.
				if (oldSize.x > area.width) {
					nameColumn.setWidth(100);
					typeColumn.setWidth(100);
					valueColumn.setWidth(width - nameColumn.getWidth() - typeColumn.getWidth());
					table.setSize(area.width, area.height);
				} else {
					table.setSize(area.width, area.height);
					nameColumn.setWidth(100);
					typeColumn.setWidth(100);
					valueColumn.setWidth(width - nameColumn.getWidth() - typeColumn.getWidth());
				}
			}
		});

		// Set the table column property names
		getArgumentsTableViewer().setColumnProperties(columnNames);
	}

	public void setArgumentsTableViewer(TableViewer argumentsTableViewer) {
		this.argumentsTableViewer = argumentsTableViewer;
	}

	public TableViewer getArgumentsTableViewer() {
		return argumentsTableViewer;
	}

}

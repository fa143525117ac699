/*
 * Adds a resizable "Width" column to the base tree metadata editor. This lets fixed-width fields
 * be shown with their widths next to the inherited columns.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.widgets.Composite;

public class FixedWidthTreeMetadataEditor extends TreeMetadataEditor {
	
	private TreeViewerColumn widthColumn;
	
	public FixedWidthTreeMetadataEditor(Composite c, int style) {
		super(c, style);
	}

	@Override
	public void addColumns(){
		super.addColumns();
		// Created after super.addColumns, so Width is the last column in the tree.
		this.widthColumn = new TreeViewerColumn(getTreeViewer(), 0);
		this.widthColumn.getColumn().setResizable(true);
		this.widthColumn.getColumn().setText("Width");
		this.widthColumn.getColumn().setWidth(200);
	}

	public TreeViewerColumn getWidthColumn() {
		return widthColumn;
	}

	public void setWidthColumn(TreeViewerColumn widthColumn) {
		this.widthColumn = widthColumn;
	}
}

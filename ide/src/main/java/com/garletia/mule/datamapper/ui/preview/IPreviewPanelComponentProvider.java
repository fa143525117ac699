/*
 * Gives access to the preview panel's text, tree and spreadsheet views, and lets callers switch
 * the visible tab by index.
 */
package com.garletia.mule.datamapper.ui.preview;

import com.tordarel.gui.editors.spreadsheet.viewer.TabSpreadsheetViewer;

import org.eclipse.jface.viewers.TreeViewer;
import org.eclipse.swt.widgets.Text;

public interface IPreviewPanelComponentProvider {

	Text getTextViewer();

	TreeViewer getGraphicalTree();

	TabSpreadsheetViewer getSpreadSheetViewer();

	void showTab(int tabIndex);

}

/*
 * Extends the tree metadata editor for XML with a Namespace column and a toolbar button for
 * declaring new namespaces. The editor only builds widgets; the button delegates to a handler that
 * the presenter installs, and the column's label and editing behaviour are likewise set by the
 * presenter.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.garletia.mule.datamapper.ui.IActionHandler;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ActionContributionItem;
import org.eclipse.jface.action.MenuManager;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.layout.GridDataFactory;
import org.eclipse.jface.viewers.TreeViewerColumn;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class TreeXMLMetadataEditor extends TreeMetadataEditor {

	private TreeViewerColumn nameSpaceColumn;
	private IActionHandler newNamespaceHandler;

	public TreeXMLMetadataEditor(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	public void addColumns() {
		// The namespace column is added after the base columns, so it appears last.
		super.addColumns();
		setNameSpaceColumn(new TreeViewerColumn(getTreeViewer(), SWT.NONE));
		getNameSpaceColumn().getColumn().setText("Namespace");
		getNameSpaceColumn().getColumn().setWidth(100);
	}

	@Override
	public void createToolBar(Composite parent, MenuManager treePopupMenu) {
		Composite container = new Composite(parent, SWT.NONE);
		GridDataFactory.fillDefaults().grab(true, false).applyTo(container);

		// Two columns with no margins place the base toolbar and the namespace toolbar side by
		// side on one row.
		GridLayout layout = new GridLayout(2, false);
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		container.setLayout(layout);

		super.createToolBar(container, treePopupMenu);

		ToolBar lookupToolBar = new ToolBar(container, SWT.RIGHT);
		ToolBarManager	lookupTBManager = new ToolBarManager(lookupToolBar);

		Action addNameSpaceAction = new Action("New namespace", 
				PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_ADD)) {
			@Override
			public void run() {
				// The handler must already be set; the XML presenter sets it in its handle method.
				getNewNamespaceHandler().onActionPerform();
			}
		};

		ActionContributionItem dataSourceItem = new ActionContributionItem(addNameSpaceAction);
		// Forces the label text to show next to the icon.
		dataSourceItem.setMode(ActionContributionItem.MODE_FORCE_TEXT );
		lookupTBManager.add(dataSourceItem);

		// Forces the toolbar to rebuild so the new item appears.
		lookupTBManager.update(true);
	}

	public void setNameSpaceColumn(TreeViewerColumn nameSpaceColumn) {
		this.nameSpaceColumn = nameSpaceColumn;
	}

	public TreeViewerColumn getNameSpaceColumn() {
		return nameSpaceColumn;
	}

	public void setNewNamespaceHandler(IActionHandler newNamespaceHandler) {
		this.newNamespaceHandler = newNamespaceHandler;
	}

	public IActionHandler getNewNamespaceHandler() {
		return newNamespaceHandler;
	}
}

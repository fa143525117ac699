/*
 * Adds an XML namespace row under the generic add-element form: a read-only combo for choosing the
 * new element's namespace, and a toolbar button for adding one. The combo is exposed as a
 * ComboViewer that a presenter fills and reads. The button does no work of its own and forwards to
 * whatever IActionHandler has been set, so a handler must be installed before it is pressed. The
 * tree part of the form is built as the XML variant of the tree metadata editor.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.garletia.mule.datamapper.ui.IActionHandler;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.action.ToolBarManager;
import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class AddXMLTreeMetadataElementEditor extends AddTreeMetadataElementEditor {
	private ComboViewer namespaceUri;
	/**
	 * Invoked when the add-namespace button runs; stays null until setNewNamespaceHandler is
	 * called.
	 */
	private IActionHandler newNamespaceHandler;

	public AddXMLTreeMetadataElementEditor(Composite parent, int style) {
		super(parent, style);
	}

	@Override
	public void createTopPart(Composite parent, WidgetUtils widgetUtils) {
		super.createTopPart(parent, widgetUtils);
		Composite nameSpaceContainer = new Composite(parent, SWT.NONE);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.grabExcessHorizontalSpace = true;
		// Takes two columns of the parent's grid, so the namespace row fills the width of the
		// form.
		gridData.horizontalSpan = 2;
		nameSpaceContainer.setLayoutData(gridData);
		// Three columns with no margins hold the labelled combo and the toolbar placed after it.
		GridLayout layout = new GridLayout(3, false);
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		nameSpaceContainer.setLayout(layout);
		Combo createComponentWithLabel = widgetUtils.createComponentWithLabel(Combo.class, nameSpaceContainer, "Namespace",
				"Namespace of the new element", SWT.READ_ONLY);
		namespaceUri = new ComboViewer(createComponentWithLabel);
		ToolBar toolBar = new ToolBar(nameSpaceContainer, SWT.NONE);
		ToolBarManager manager = new ToolBarManager(toolBar);
		Action addAction = new Action("Add new namespace ") {
			public void run() {
				// The handler is read when the button is pressed, not when the action is built, so
				// a handler set after createTopPart still takes effect.
				AddXMLTreeMetadataElementEditor.this.newNamespaceHandler.onActionPerform();
			};
		};
		addAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_ADD));
		manager.add(addAction);
		// Forces the toolbar to create its item for the action just added.
		manager.update(true);
	}
	
	@Override
	protected void createTreeMetadataEditor(Composite elementTypeEditor, WidgetUtils widgetUtils) {
		// Installs the XML tree editor with a 150 pixel height hint; the presenter later casts
		// getTreeMetadataEditor() back to TreeXMLMetadataEditor, so the two must stay matched.
		setTreeMetadataEditor(new TreeXMLMetadataEditor(elementTypeEditor, SWT.NONE));
		GridData layoutData = new GridData(GridData.FILL_BOTH);
		layoutData.heightHint = 150;
		getTreeMetadataEditor().setLayoutData(layoutData);
	}

	public void setNamespaceUri(ComboViewer namespaceUri) {
		this.namespaceUri = namespaceUri;
	}

	public ComboViewer getNamespaceUri() {
		return namespaceUri;
	}

	public void setNewNamespaceHandler(IActionHandler newNamespaceHandler) {
		this.newNamespaceHandler = newNamespaceHandler;
	}

	public IActionHandler getNewNamespaceHandler() {
		return newNamespaceHandler;
	}

}

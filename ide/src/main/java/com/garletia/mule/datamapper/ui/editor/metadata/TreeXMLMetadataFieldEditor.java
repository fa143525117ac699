/*
 * Adds XML-specific controls to the tree field editor's property area. It creates a namespace row
 * (a read-only combo and an add button) before the inherited controls, and a CData checkbox after
 * them. The add button only forwards to whatever IActionHandler was set through
 * setNewNamespaceHandler, so the namespace logic lives in the caller. All widgets are built in
 * createPropertiesEditor, so the getters return null until that method has run.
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
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.ToolBar;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;

public class TreeXMLMetadataFieldEditor extends TreeMetadataFieldEditor {
	
	private IActionHandler newNamespaceHandler;
	private ComboViewer namespaceUri;
	private Composite nameSpaceContainer;
	private Button cData;
	private Composite cdataContainer;
	
	public TreeXMLMetadataFieldEditor(Composite parent, int style) {
		super(parent, style);
	}
	
	@Override
	public void createPropertiesEditor(Composite parent, WidgetUtils widgetUtils) {
		// The container spans two columns of the parent grid and fills horizontally, so the
		// namespace row stretches across the whole properties area.
		setNameSpaceContainer(new Composite(parent, SWT.NONE));
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.grabExcessHorizontalSpace = true;
		gridData.horizontalSpan = 2;
		getNameSpaceContainer().setLayoutData(gridData);
		// Three columns leave the toolbar built below in the same row as the labelled combo.
		GridLayout layout = widgetUtils.createNoBorderGridLayout(3, false);
		getNameSpaceContainer().setLayout(layout);
		Combo createComponentWithLabel = widgetUtils.createComponentWithLabel(Combo.class, getNameSpaceContainer(), "Namespace", "Namespace of the new element", SWT.READ_ONLY);
		setNamespaceUri(new ComboViewer(createComponentWithLabel));
		ToolBar ts = new ToolBar(getNameSpaceContainer(), SWT.NONE);        
		ToolBarManager manager = new ToolBarManager(ts); 
		Action addAction = new Action("Add new namespace ") { 
			@Override
			public void run() { 
				// The handler is looked up at click time, so it must be set before the button is
				// pressed, not before this method runs.
				getNewNamespaceHandler().onActionPerform();
			} 
		};
		addAction.setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_OBJ_ADD)); 
		manager.add(addAction);
		// Forcing the update makes the toolbar create the item for the action now.
		manager.update(true);
		// Calling super between the two containers fixes the layout order: the namespace row sits
		// above the inherited controls and the CData row below them.
		super.createPropertiesEditor(parent, widgetUtils);
		setCdataContainer(new Composite(parent, SWT.NONE));
		// This reuses the same GridData, so the CData row also spans two columns and fills
		// horizontally.
		getCdataContainer().setLayoutData(gridData);
		getCdataContainer().setLayout(widgetUtils.createDefaultEditorLayout());
		cData = widgetUtils.createComponentWithLabel(Button.class, getCdataContainer(), "CData", "Wrap value in CData. (Only supported in runtimes 3.5 or bigger)", SWT.CHECK);
	}
	
	public Composite getCdataContainer() {
		return cdataContainer;
	}

	public void setCdataContainer(Composite cdataContainer) {
		this.cdataContainer = cdataContainer;
	}

	/**
	 * Returns the checkbox itself; the presenter reads and sets its selection state.
	 */
	public Button getUseCData() {
		return cData;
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

	public void setNameSpaceContainer(Composite nameSpaceContainer) {
		this.nameSpaceContainer = nameSpaceContainer;
	}

	public Composite getNameSpaceContainer() {
		return nameSpaceContainer;
	}
}

package com.garletia.mule.datamapper.ui.wizard;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

import com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataEditor;
import com.garletia.mule.datamapper.ui.editor.metadata.TreeXMLMetadataEditor;
import com.garletia.mule.datamapper.ui.utils.WidgetUtils;

/**
 * Editor for a user-defined XML structure: the name of the root element and the tree of its
 * child elements and attributes. The root is always an element, so no type is chosen.
 */
public class XMLTreeMetadataEditor extends Composite {

	private Text name;
	private TreeMetadataEditor childrenFields;

	public XMLTreeMetadataEditor(Composite parent, int style) {
		super(parent, style);
		// Two columns hold the label and the name field. The children group spans both columns.
		setLayout(new GridLayout(2, false));
		createControl(this);
	}

	/**
	 * This is called from the constructor. An override in a subclass therefore runs before that
	 * subclass's own fields are initialised.
	 */
	protected void createControl(Composite parent) {
		WidgetUtils widgetUtils = new WidgetUtils();
		name = widgetUtils.createComponentWithLabel(Text.class, parent, "Name", "Name of the root element", SWT.BORDER);
		Group childrenFieldsContainer = new Group(parent, SWT.NONE);
		GridData gridData = new GridData(GridData.FILL_BOTH);
		gridData.horizontalSpan = 2;
		// Sets the group's preferred height to 300 pixels, so the tree has room before the user
		// resizes anything.
		gridData.heightHint = 300;
		childrenFieldsContainer.setLayoutData(gridData);
		childrenFieldsContainer.setText("Children elements");
		childrenFieldsContainer.setLayout(new GridLayout());
		childrenFields = new TreeXMLMetadataEditor(childrenFieldsContainer, SWT.NONE);
		childrenFields.setLayoutData(new GridData(GridData.FILL_BOTH));
	}

	/**
	 * The text field holding the root element's name.
	 */
	public Text getNameLabel() {
		return name;
	}

	public TreeMetadataEditor getChildrenFields() {
		return childrenFields;
	}
}

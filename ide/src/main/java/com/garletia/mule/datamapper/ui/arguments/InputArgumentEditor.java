/*
 * SWT composite that lays out the input argument form as a two-column grid of labelled fields. The
 * fields are a name text, a read-only type combo wrapped in a ComboViewer, a Mule expression text,
 * and a class selector inside its own container. All controls are built in the constructor and
 * exposed through getters, so a presenter can fill, read, show or hide them. The container lets
 * the class selector row be hidden as one unit.
 */
package com.garletia.mule.datamapper.ui.arguments;

import com.garletia.mule.datamapper.ui.utils.WidgetUtils;
import com.garletia.mule.datamapper.ui.widget.ClassSelectorComposite;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class InputArgumentEditor extends Composite {

	private Text nameLabel;

	private Text muleExpressionLabel;

	private ComboViewer types;

	private ClassSelectorComposite classSelector;

	private Composite classSelectorContainer;

	public InputArgumentEditor(Composite parent, int style) {
		super(parent, style);
		// Uses two columns of unequal width with 9 pixels between them; the class selector
		// container below uses the same spacing so its row lines up.
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = 9;
		setLayout(layout);
		createControl(this);
	}

	protected void createControl(Composite parent) {
		WidgetUtils widgetUtils = new WidgetUtils();
		nameLabel = widgetUtils.createComponentWithLabel(Text.class, parent,
				"Name", "The input argument name", SWT.BORDER);

		// READ_ONLY limits users to the listed types, and the ComboViewer adds element-based input
		// and selection over the raw Combo.
		Combo comboTypes = widgetUtils.createComponentWithLabel(Combo.class,
				parent, "Type", "The type of the argument", SWT.READ_ONLY);
		setTypes(new ComboViewer(comboTypes));

		muleExpressionLabel = widgetUtils.createComponentWithLabel(Text.class,
				parent, "Mule expression",
				"The mule expression to be assigned", SWT.BORDER);

		classSelectorContainer = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = 9;
		// Zero margins stop the nested grid from indenting the class row relative to the rows
		// above it.
		layout.marginHeight = 0;
		layout.marginWidth = 0;
		classSelectorContainer.setLayout(layout);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		// Spans both parent columns, so the nested two-column grid takes the full row width.
		layoutData.horizontalSpan = 2;
		classSelectorContainer.setLayoutData(layoutData);

		classSelector = widgetUtils.createComponentWithLabel(
				ClassSelectorComposite.class, classSelectorContainer, "Class",
				"The class that correspond to the result of the mule expression",
				SWT.NONE);
	}

	public Text getNameLabel() {
		return nameLabel;
	}

	public void setNameLabel(Text nameLabel) {
		this.nameLabel = nameLabel;
	}

	public Text getMuleExpressionLabel() {
		return muleExpressionLabel;
	}

	public void setMuleExpressionLabel(Text muleExpressionLabel) {
		this.muleExpressionLabel = muleExpressionLabel;
	}

	public void setTypes(ComboViewer types) {
		this.types = types;
	}

	public ComboViewer getTypes() {
		return types;
	}

	public ClassSelectorComposite getClassSelector() {
		return classSelector;
	}

	public Composite getClassSelectorContainer() {
		return classSelectorContainer;
	}

}

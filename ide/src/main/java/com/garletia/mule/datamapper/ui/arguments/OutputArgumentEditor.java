/*
 * Builds the SWT form for an output argument in a two-column grid: a bordered name text, a
 * read-only type combo wrapped in a ComboViewer, and a class selector row inside its own
 * container. The form holds no logic; a presenter fills the combo and toggles the container
 * through the getters.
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

public class OutputArgumentEditor extends Composite {
	private Text nameLabel;
	private ComboViewer types;
	private ClassSelectorComposite classSelector;
	/**
	 * Wraps the class selector so a presenter can hide its label and its selector together.
	 */
	private Composite classSelectorContainer;

	public OutputArgumentEditor(Composite parent, int style) {
		super(parent, style);
		GridLayout gl_composite2 = new GridLayout(2, false);
		gl_composite2.horizontalSpacing = 9;
		setLayout(gl_composite2);
		createControl(this);
	}

	protected void createControl(Composite parent) {

		WidgetUtils widgetUtils = new WidgetUtils();

		nameLabel = widgetUtils.createComponentWithLabel(Text.class, parent, "Name", "The input argument name", SWT.BORDER);

		// READ_ONLY keeps the user to the listed types; no free text can be typed.
		Combo comboTypes = widgetUtils.createComponentWithLabel(Combo.class, parent, "Type", "The type of the argument", SWT.READ_ONLY);

		setTypes(new ComboViewer(comboTypes));
		// Class selector
		classSelectorContainer = new Composite(parent, SWT.NONE);
		GridLayout gl_composite3 = new GridLayout(2, false);
		gl_composite3.horizontalSpacing = 9;
		// Zero margins let the nested row's label and field sit in line with the outer rows.
		gl_composite3.marginHeight = 0;
		gl_composite3.marginWidth = 0;
		classSelectorContainer.setLayout(gl_composite3);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		// Spans both outer columns so the inner two-column grid gets the full width.
		layoutData.horizontalSpan = 2;
		classSelectorContainer.setLayoutData(layoutData);
		classSelector = widgetUtils.createComponentWithLabel(ClassSelectorComposite.class, classSelectorContainer, "Class",
				"The class that correspond to the result of the mule expression", SWT.NONE);
	}

	public Text getNameLabel() {
		return nameLabel;
	}

	public void setNameLabel(Text nameLabel) {
		this.nameLabel = nameLabel;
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

/*
 * Builds the form for adding a flat metadata attribute, laid out as label and control pairs. The
 * constructor calls createControl, which adds a Name text, a read-only Type combo wrapped in a
 * ComboViewer, and then the format area through the overridable addFormatControl. The presenter
 * fills these widgets and reads them back.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.garletia.mule.datamapper.ui.utils.WidgetUtils;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.StackLayout;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Text;

public class AddFlatMetadataElementEditor extends Composite {

	private Text nameLabel;
	private ComboViewer types;
	private Text format;
	private Composite formatContainer;
	private StackLayout formatContainerLayout;
	

	public AddFlatMetadataElementEditor(Composite parent, int style) {
		super(parent, style);
		// Two columns: labels on the left, inputs on the right.
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = 9;
		layout.marginBottom = 0;
		setLayout(layout);
		createControl(this);
	}
	
	protected void createControl(Composite parent) {

		WidgetUtils widgetUtils = new WidgetUtils();
		
		this.nameLabel = widgetUtils.createComponentWithLabel(Text.class, parent, "Name",
				"The attribute name", SWT.BORDER);
		Combo comboTypes = widgetUtils.createComponentWithLabel(Combo.class, parent, "Type",
				"The type of attribute", SWT.READ_ONLY);
		comboTypes.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.types = new ComboViewer(comboTypes);
		
		// Called last, so any extra rows an override adds come after Name and Type.
		addFormatControl(parent, widgetUtils);
		
	}

	protected void addFormatControl(Composite parent, WidgetUtils widgetUtils) {
		// The Format row sits in its own composite that spans both parent columns, so the
		// presenter can show or hide it as one unit.
		setFormatContainer(new Composite(parent, SWT.NONE));

		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = 9;
		layout.marginLeft = 0;
		
		getFormatContainer().setLayout(layout);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 2;
		getFormatContainer().setLayoutData(gridData);
		setFormat(widgetUtils.createComponentWithLabel(Text.class, getFormatContainer(),
				"Format", "The format of this type. I.e  for date MMM/dd/yyyy hh:mm:ss zzz", SWT.BORDER));
	}

	public Text getNameLabel() {
		return nameLabel;
	}

	public void setNameLabel(Text nameLabel) {
		this.nameLabel = nameLabel;
	}

	public ComboViewer getTypes() {
		return types;
	}

	public void setTypes(ComboViewer types) {
		this.types = types;
	}

	public Composite getFormatContainer() {
		return formatContainer;
	}

	public void setFormatContainer(Composite formatContainer) {
		this.formatContainer = formatContainer;
	}

	public StackLayout getFormatContainerLayout() {
		return formatContainerLayout;
	}

	public void setFormatContainerLayout(StackLayout formatContainerLayout) {
		this.formatContainerLayout = formatContainerLayout;
	}


	public void setFormat(Text format) {
		this.format = format;
	}


	public Text getFormat() {
		return format;
	}

}

/*
 * Builds an SWT form for one metadata field: a name text, a read-only type combo wrapped in a
 * ComboViewer, a format row in its own container, and a group holding decimal length and scale.
 * The constructor sets the grid layout and creates all widgets at once. The getters expose them so
 * a presenter can fill the values and show or hide the format container and the decimal group.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.garletia.mule.datamapper.ui.utils.WidgetUtils;

import org.eclipse.jface.viewers.ComboViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

public class TreeMetadataFieldEditor extends Composite {

	private Text nameLabel;
	private Text format;
	private Text length;
	private Text scale;
	private ComboViewer types;
	private Composite formatContainer;
	private Group decimalProperties;

	public TreeMetadataFieldEditor(Composite parent, int style) {
		super(parent, style);
		GridLayout layout = new WidgetUtils().createDefaultEditorLayout();
		this.setLayout(layout);
		createControl(this);
	}

	/**
	 * Widgets are added to the grid in creation order, so the name, type, format and decimal rows
	 * appear in this sequence.
	 */
	protected void createControl(Composite parent) {
		WidgetUtils widgetUtils = new WidgetUtils();
		nameLabel = widgetUtils.createComponentWithLabel(Text.class, parent, "Name", "The attribute name", SWT.BORDER);
		Combo comboTypes = widgetUtils.createComponentWithLabel(Combo.class, parent, "Type", "The type of the attribute", SWT.READ_ONLY);
		this.setTypes(new ComboViewer(comboTypes));
		createPropertiesEditor(parent, widgetUtils);

		// The decimal group spans both label and input columns and gets its own default layout, so
		// its length and scale rows line up inside it.
		decimalProperties = new Group(parent, SWT.NONE);
		GridData layoutData = new GridData(GridData.FILL_BOTH);
		layoutData.horizontalSpan = 2;
		decimalProperties.setLayoutData(layoutData);
		decimalProperties.setLayout(widgetUtils.createDefaultEditorLayout());

		length = widgetUtils.createComponentWithLabel(Text.class, decimalProperties, "Length", "The maximum number of all digits. 12 by default", SWT.BORDER);
		scale = widgetUtils.createComponentWithLabel(Text.class, decimalProperties, "Scale", "The maximum number of digits after the decimal dot. 2 by default", SWT.BORDER);

	}

	/**
	 * Each call creates a new container and replaces the stored format container and format text,
	 * so it is meant to run once during construction.
	 */
	public void createPropertiesEditor(Composite parent, WidgetUtils widgetUtils) {

		this.setFormatContainer(new Composite(parent, SWT.NONE));
		// A two-column grid spanning both parent columns keeps the format label and text aligned
		// with the rows above.
		GridLayout gridLayout = new GridLayout(2, false);
		gridLayout.horizontalSpacing = 9;
		this.getFormatContainer().setLayout(gridLayout);
		GridData gridData = new GridData(GridData.FILL_HORIZONTAL);
		gridData.horizontalSpan = 2;
		this.getFormatContainer().setLayoutData(gridData);
		this.setFormat(widgetUtils.createComponentWithLabel(Text.class, this.getFormatContainer(), "Format", "The format of this type. I.e  for date MMM/dd/yyyy hh:mm:ss zzz", SWT.BORDER));
	}

	public Group getDecimalProperties() {
		return decimalProperties;
	}

	public Text getLength() {
		return length;
	}

	public Text getScale() {
		return scale;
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

	public void setFormat(Text format) {
		this.format = format;
	}

	public Text getFormat() {
		return format;
	}

	public void setFormatContainer(Composite formatContainer) {
		this.formatContainer = formatContainer;
	}

	public Composite getFormatContainer() {
		return formatContainer;
	}

}

/*
 * SWT form for adding a tree metadata element: a top row with a read-only kind combo and a name
 * text, and below it a stacked area holding two groups. One group configures an attribute (type
 * combo, date format, decimal length and scale), the other hosts a TreeMetadataEditor for child
 * elements. All widgets are built once in the constructor; which group is visible is chosen by
 * setting topControl on the stack layout and relaying, which AddTreeMetadataElementPresenter does.
 * The composite holds no listeners or validation; widgets are exposed through getters and setters
 * for a presenter to fill and read.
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
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Text;

public class AddTreeMetadataElementEditor extends Composite {

	private Text nameLabel;
	private ComboViewer types;
	private Text format;

	/**
	 * Kind selector; item order comes from getTypesOptions and is read by index in the presenter.
	 */
	private Combo options;

	/**
	 * Parent of both groups; its StackLayout shows one group at a time.
	 */
	private Composite elementEditor;

	/**
	 * Holds only the Format text; the presenter keeps it hidden unless the Date type is chosen.
	 */
	private Composite formatContainer;
	/**
	 * This is the StackLayout of elementEditor, not of formatContainer.
	 */
	private StackLayout formatContainerLayout;

	private Composite argumentTypeEditorContainer;

	private Composite treeMetadataEditorContainer;
	private TreeMetadataEditor treeMetadataEditor;
	private Composite decimalProperties;
	private Text length;
	private Text scale;

	/**
	 * Two columns so full-width parts below can span both with horizontalSpan = 2.
	 */
	public AddTreeMetadataElementEditor(Composite parent, int style) {
		super(parent, style);
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = 9;
		layout.marginBottom = 0;
		setLayout(layout);

		// Because this protected method runs from the constructor, an override in a subclass
		// executes before that subclass's own field initializers.
		createControl(this);
	}

	protected void createControl(Composite parent) {

		WidgetUtils widgetUtils = new WidgetUtils();
		createTopPart(parent, widgetUtils);

		// Spans both columns and fills remaining space so the stacked group gets the full width.
		setElementEditor(new Composite(parent, SWT.NONE));
		GridData data = new GridData(GridData.FILL_BOTH);
		data.horizontalSpan = 2;
		getElementEditor().setLayoutData(data);
		// With StackLayout only topControl is visible; while it is null, both groups stay hidden
		// until a presenter picks one.
		setFormatContainerLayout(new StackLayout());
		getElementEditor().setLayout(getFormatContainerLayout());

		// First stacked child: attribute configuration.
		Group argumentEditorContainer = new Group(getElementEditor(), SWT.NONE);
		argumentEditorContainer.setText("Configuration");
		setArgumentTypeEditorContainer(argumentEditorContainer);
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = 9;
		getArgumentTypeEditorContainer().setLayout(layout);

		createSimpleTypeEditor(getArgumentTypeEditorContainer(), widgetUtils);
		// Second stacked child in the same parent: child-element tree editor.
		Group tree = new Group(getElementEditor(), SWT.NONE);
		tree.setText("Child elements");
		setTreeMetadataEditorContainer(tree);
		getTreeMetadataEditorContainer().setLayout(new GridLayout());
		createTreeMetadataEditor(getTreeMetadataEditorContainer(), widgetUtils);

	}

	protected void createTreeMetadataEditor(Composite elementTypeEditor, WidgetUtils widgetUtils) {
		setTreeMetadataEditor(new TreeMetadataEditor(elementTypeEditor, SWT.NONE));
		GridData data = new GridData(GridData.FILL_BOTH);
		// Gives the tree editor a starting height of 150 pixels instead of its computed size.
		data.heightHint = 150;
		getTreeMetadataEditor().setLayoutData(data);
	}

	public void createTopPart(Composite parent, WidgetUtils widgetUtils) {
		// Read-only, so the user can only pick one of the listed kinds, never type a new one.
		setOptions(widgetUtils.createComponentWithLabel(Combo.class, parent, "Type", "Type of element", SWT.READ_ONLY));
		String[] typesOptions = getTypesOptions();
		for (String typeOption : typesOptions) {
			getOptions().add(typeOption);
		}
		nameLabel = widgetUtils.createComponentWithLabel(Text.class, parent, "Name", "The attribute name", SWT.BORDER);
	}

	/**
	 * Index order must stay List, Element, Attribute to match LIST_INDEX, ELEMENT_INDEX and
	 * ATTRIBUTE_INDEX in the presenter; an override that reorders breaks that mapping.
	 */
	public String[] getTypesOptions() {
		return new String[] { "Collection<Element>", "Element", "Attribute" };
	}

	protected void createSimpleTypeEditor(Composite simpleTypeContainer, WidgetUtils widgetUtils) {

		Combo comboTypes = widgetUtils.createComponentWithLabel(Combo.class, simpleTypeContainer, "Type",
				"The type of attribute", SWT.READ_ONLY);
		comboTypes.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		// The viewer wraps the raw combo; the presenter supplies its content and label providers.
		setTypes(new ComboViewer(comboTypes));

		// Own two-column grid with no left margin, spanning both outer columns so its label lines
		// up with the rows above.
		setFormatContainer(new Composite(simpleTypeContainer, SWT.NONE));
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = 9;
		layout.marginLeft = 0;

		getFormatContainer().setLayout(layout);
		GridData data1 = new GridData(GridData.FILL_HORIZONTAL);
		data1.horizontalSpan = 2;
		getFormatContainer().setLayoutData(data1);

		setFormat(widgetUtils.createComponentWithLabel(Text.class, getFormatContainer(), "Format",
				"The format of this type. I.e  for date MMM/dd/yyyy hh:mm:ss zzz", SWT.BORDER));

		// Grouped in one composite so the presenter can show or hide length and scale together for
		// Decimal.
		decimalProperties = new Composite(simpleTypeContainer, SWT.NONE);
		GridData decimalPropertiesData = new GridData(GridData.FILL_BOTH);
		decimalPropertiesData.horizontalSpan = 2;
		decimalProperties.setLayoutData(decimalPropertiesData);
		decimalProperties.setLayout(widgetUtils.createDefaultEditorLayout());

		// The default named in the tooltip is filled in by the presenter, which sets "12" here and
		// "2" for scale.
		length = widgetUtils.createComponentWithLabel(Text.class, decimalProperties, "Length",
				"The maximum number of all digits. 12 by default", SWT.BORDER);

		scale = widgetUtils.createComponentWithLabel(Text.class, decimalProperties, "Scale",
				"The maximum number of digits after the decimal dot. 2 by default", SWT.BORDER);

	}

	public Composite getDecimalProperties() {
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

	public void setOptions(Combo options) {
		this.options = options;
	}

	public Combo getOptions() {
		return options;
	}

	public void setFormatContainerLayout(StackLayout stackLayout) {
		this.formatContainerLayout = stackLayout;
	}

	public StackLayout getFormatContainerLayout() {
		return formatContainerLayout;
	}

	public void setElementEditor(Composite elementEditor) {
		this.elementEditor = elementEditor;
	}

	public Composite getElementEditor() {
		return elementEditor;
	}

	public void setArgumentTypeEditorContainer(Composite argumentTypeEditorContainer) {
		this.argumentTypeEditorContainer = argumentTypeEditorContainer;
	}

	public Composite getArgumentTypeEditorContainer() {
		return argumentTypeEditorContainer;
	}

	public void setTreeMetadataEditorContainer(Composite treeMetadataEditorContainer) {
		this.treeMetadataEditorContainer = treeMetadataEditorContainer;
	}

	public Composite getTreeMetadataEditorContainer() {
		return treeMetadataEditorContainer;
	}

	public void setTreeMetadataEditor(TreeMetadataEditor treeMetadataEditor) {
		this.treeMetadataEditor = treeMetadataEditor;
	}

	public TreeMetadataEditor getTreeMetadataEditor() {
		return treeMetadataEditor;
	}
}

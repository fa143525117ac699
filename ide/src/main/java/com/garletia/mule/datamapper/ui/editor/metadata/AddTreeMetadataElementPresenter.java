/*
 * Presenter for AddTreeMetadataElementEditor in a dialog that adds a child to a parent graph
 * metadata. handle wires the editor: it hides date and decimal fields, fills the type combo from
 * MetadataFieldTypeFactory, switches the stacked group when the kind changes, creates a nested
 * TreeMetadataEditorPresenter for child elements and preselects Attribute. onSave dispatches on
 * the selected kind, validates the name and type inputs, and builds a TreeMetadataElement into
 * newElement, also storing length and scale for decimals. Callers read getNewElement, getLength
 * and getScale after onSave returns no errors; handle must run before onSave.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.ErrorMessage;
import com.garletia.mule.datamapper.ui.IDialogEditorPresenter;
import com.garletia.mule.datamapper.ui.graph.ElementMetadataType;
import com.garletia.mule.datamapper.ui.graph.IMappingFormat;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.ListMetadataType;
import com.garletia.mule.datamapper.ui.graph.SimpleMetadataFieldType;
import com.garletia.mule.datamapper.ui.graph.format.MetadataFieldTypeFactory;
import com.garletia.mule.datamapper.ui.utils.QNameUtils;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;

public class AddTreeMetadataElementPresenter<T extends AddTreeMetadataElementEditor>
		implements
		IDialogEditorPresenter<T> {

	/**
	 * Positions of the kind combo items from AddTreeMetadataElementEditor.getTypesOptions.
	 */
	public static final int LIST_INDEX = 0;

	public static final int ELEMENT_INDEX = 1;

	public static final int ATTRIBUTE_INDEX = 2;

	private T editor;

	private GraphMetadata parentMetadata;

	/**
	 * When false no type listener is added, so the format and decimal fields stay hidden and no
	 * date format is copied; decimal length and scale are still read from their hidden fields,
	 * which hold 12 and 2 unless changed.
	 */
	private final boolean supportFieldFormating;

	private IMappingFormat metadataFormat;

	private TreeMetadataEditorPresenter<? extends TreeMetadataEditor> treeMetadataEditorPrensenter;

	/**
	 * Null until a successful save; length and scale are set only for Decimal attributes.
	 */
	private TreeMetadataElement newElement;
	private String length;
	private String scale;

	public AddTreeMetadataElementPresenter(GraphMetadata parentMetadata, boolean supportFieldFormating,
			IMappingFormat metadataFormat) {
		this.metadataFormat = metadataFormat;
		setParentMetadata(parentMetadata);
		this.supportFieldFormating = supportFieldFormating;
	}

	@Override
	public void handle(T editor) {

		setEditor(editor);

		// Hidden at first because no type is selected yet.
		editor.getFormatContainer().setVisible(false);
		editor.getDecimalProperties().setVisible(false);

		editor.getLength().setText("12");
		editor.getScale().setText("2");

		if (supportFieldFormating) {
			// Only while the kind is Attribute: Date shows the format row, Decimal shows length
			// and scale, any other type hides both.
			getEditor().getTypes().addSelectionChangedListener(new ISelectionChangedListener() {

				@Override
				public void selectionChanged(SelectionChangedEvent arg0) {
					if (isAttributeField(editor)) {
						ISelection selectedType = editor.getTypes().getSelection();
						if (!selectedType.isEmpty()) {
							StructuredSelection type = (StructuredSelection) selectedType;
							Object selectedTypeValue = type.getFirstElement();
							editor.getFormatContainer().setVisible(SimpleMetadataFieldType.Date == selectedTypeValue);
							editor.getDecimalProperties()
									.setVisible(SimpleMetadataFieldType.Decimal == selectedTypeValue);
						}
					}
				}

			});
		}

		// Expects the input to be an IMetadataType array, which setInput below supplies; any other
		// input fails the cast.
		getEditor().getTypes().setContentProvider(new IStructuredContentProvider() {

			@Override
			public void dispose() {

			}

			@Override
			public void inputChanged(Viewer arg0, Object arg1, Object arg2) {

			}

			@Override
			public Object[] getElements(Object inputElement) {
				return (IMetadataType[]) inputElement;
			}
		});

		getEditor().getTypes().setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				return ((IMetadataType) element).getLabel();
			}
		});

		List<? extends IMetadataType> allTypes = getSupportedTypes();
		getEditor().getTypes().setInput(allTypes.toArray(new IMetadataType[allTypes.size()]));

		editor.getOptions().addModifyListener(new ModifyListener() {

			@Override
			public void modifyText(ModifyEvent e) {
				// Maps the combo index straight to handleSelection, which picks the visible group.
				handleSelection(editor.getOptions().getSelectionIndex());
			}
		});

		// The nested presenter must exist before onSaveList or onSaveElement call its getElements.
		setTreeMetadataEditorPrensenter(handleTreeMetadataEditor(editor));

		editor.getOptions().select(ATTRIBUTE_INDEX);

	}

	protected TreeMetadataEditorPresenter<? extends TreeMetadataEditor> handleTreeMetadataEditor(T editor) {
		TreeMetadataEditorPresenter<TreeMetadataEditor> treeMetadataEditorPresenter = new TreeMetadataEditorPresenter<TreeMetadataEditor>(
				metadataFormat);
		treeMetadataEditorPresenter.handle(editor.getTreeMetadataEditor());
		return treeMetadataEditorPresenter;
	}

	/**
	 * List and Element both show the child tree; Attribute shows configuration; no selection (-1)
	 * leaves the stack unchanged. layout() is needed for the new topControl to appear.
	 */
	public void handleSelection(int selectionIndex) {
		switch (selectionIndex) {
		case LIST_INDEX:
			editor.getFormatContainerLayout().topControl = editor.getTreeMetadataEditorContainer();
			editor.getElementEditor().layout();
			break;
		case ELEMENT_INDEX:
			editor.getFormatContainerLayout().topControl = editor.getTreeMetadataEditorContainer();
			editor.getElementEditor().layout();
			break;
		case ATTRIBUTE_INDEX:
			editor.getFormatContainerLayout().topControl = editor.getArgumentTypeEditorContainer();
			editor.getElementEditor().layout();
			break;
		default:
			break;
		}
	}

	/**
	 * Overridable source of the type combo entries.
	 */
	public List<? extends IMetadataType> getSupportedTypes() {
		return MetadataFieldTypeFactory.getAllTypes();
	}

	@Override
	public List<ErrorMessage> onSave() {

		// move focus to the name field first
		editor.getNameLabel().forceFocus();

		// Stays empty when no kind is selected, so the save reports no error and newElement is
		// left unset.
		List<ErrorMessage> result = Collections.emptyList();

		int selectionIndex = editor.getOptions().getSelectionIndex();
		switch (selectionIndex) {
		case LIST_INDEX:
			result = onSaveList();
			break;
		case ELEMENT_INDEX:
			result = onSaveElement();
			break;
		case ATTRIBUTE_INDEX:
			result = onSaveAttribute();
			break;
		default:
			break;
		}

		return result;
	}

	/**
	 * Checks run in order: type, name, element creation, then decimal fields; newElement is
	 * already assigned when a decimal check returns an error.
	 */
	private List<ErrorMessage> onSaveAttribute() {

		ISelection selectedType = getEditor().getTypes().getSelection();
		if (selectedType.isEmpty()) {
			return Arrays.asList(new ErrorMessage("Type can not be empty"));
		}
		StructuredSelection type = (StructuredSelection) selectedType;
		IMetadataType metadataType = (IMetadataType) type.getFirstElement();

		String argName = getEditor().getNameLabel().getText();

		// The same-named sibling field is handed to validateName, which here ignores it.
		FieldMetadata otherField = TreeMetadataUtils.getField(getParentMetadata(), argName);
		List<ErrorMessage> errors = validateName(argName, otherField);
		if (!errors.isEmpty()) {
			return errors;
		}

		setNewElement(new TreeMetadataElement(metadataType, getName(argName)));

		if ((metadataType == SimpleMetadataFieldType.Date) && supportFieldFormating) {
			getNewElement().setFormat(getEditor().getFormat().getText());
		}

		if (metadataType == SimpleMetadataFieldType.Decimal) {
			String lengthValueText = editor.getLength().getText();
			if (StringUtils.isEmpty(lengthValueText)) {
				return Arrays.asList(new ErrorMessage("Length can not be empty"));
			}
			if (!isNumber(lengthValueText)) {
				return Arrays.asList(new ErrorMessage("Length should be number"));
			}
			length = lengthValueText;

			String scaleValueText = editor.getScale().getText();
			if (StringUtils.isEmpty(scaleValueText)) {
				return Arrays.asList(new ErrorMessage("Scale can not be empty"));
			}
			if (!isNumber(scaleValueText)) {
				return Arrays.asList(new ErrorMessage("Scale should be number"));
			}
			// Scale must be strictly below length: 12 and 2 pass, 5 and 5 fail. Negative values
			// such as -3 pass isNumber and reach this comparison.
			if (Integer.parseInt(lengthValueText) <= Integer.parseInt(scaleValueText)) {
				return Arrays.asList(new ErrorMessage("Scale can not be grater than Length"));
			}
			scale = scaleValueText;
		}

		return Collections.emptyList();
	}

	/**
	 * True only for text Integer.parseInt accepts: "12" and "-3" pass, "1.5", " 12" and values
	 * beyond int range return false.
	 */
	protected boolean isNumber(String lengthValueText) {
		try {
			Integer.parseInt(lengthValueText);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public String getLength() {
		return length;
	}

	public String getScale() {
		return scale;
	}

	public List<ErrorMessage> validateName(String argName, FieldMetadata otherField) {

		// Only the empty string is rejected; a name of spaces passes.
		if (argName.isEmpty()) {
			return Arrays.asList(new ErrorMessage("Name property can not be empty"));
		}

		return Collections.emptyList();
	}

	private List<ErrorMessage> onSaveElement() {

		String argName = getEditor().getNameLabel().getText();

		FieldMetadata otherField = TreeMetadataUtils.getField(getParentMetadata(), argName);
		List<ErrorMessage> errors = validateName(argName, otherField);
		if (!errors.isEmpty()) {
			return errors;
		}

		setNewElement(new TreeMetadataElement(ElementMetadataType.get(), getName(argName)));
		// An Element takes its children from the nested tree editor.
		getNewElement().addChildren(treeMetadataEditorPrensenter.getElements());

		return Collections.emptyList();
	}

	protected QName getName(String argName) {
		// Builds a QName with only a local part from the escaped name, so no namespace is
		// attached.
		return new QName(QNameUtils.escapeName(argName));
	}

	private List<ErrorMessage> onSaveList() {

		String argName = getEditor().getNameLabel().getText();

		FieldMetadata otherField = TreeMetadataUtils.getField(getParentMetadata(), argName);
		List<ErrorMessage> errors = validateName(argName, otherField);
		if (!errors.isEmpty()) {
			return errors;
		}

		setNewElement(
				new TreeMetadataElement(new ListMetadataType(ElementMetadataType.get()), getName(argName)));
		getNewElement().addChildren(treeMetadataEditorPrensenter.getElements());

		return Collections.emptyList();
	}

	@Override
	public boolean onCancel() {
		// Cancelling is always allowed.
		return true;
	}

	public void setEditor(T editor) {
		this.editor = editor;
	}

	public T getEditor() {
		return editor;
	}

	public void setParentMetadata(GraphMetadata parentMetadata) {
		this.parentMetadata = parentMetadata;
	}

	public GraphMetadata getParentMetadata() {
		return parentMetadata;
	}

	private boolean isAttributeField(T editor) {
		// True only when the kind combo is at index 2, Attribute.
		if (editor.getOptions().getSelectionIndex() == ATTRIBUTE_INDEX) {
			return true;
		}
		return false;
	}

	public void setTreeMetadataEditorPrensenter(
			TreeMetadataEditorPresenter<? extends TreeMetadataEditor> treeMetadataEditorPrensenter) {
		this.treeMetadataEditorPrensenter = treeMetadataEditorPrensenter;
	}

	public TreeMetadataEditorPresenter<? extends TreeMetadataEditor> getTreeMetadataEditorPrensenter() {
		return treeMetadataEditorPrensenter;
	}

	public void setNewElement(TreeMetadataElement newElement) {
		this.newElement = newElement;
	}

	public TreeMetadataElement getNewElement() {
		return newElement;
	}
}

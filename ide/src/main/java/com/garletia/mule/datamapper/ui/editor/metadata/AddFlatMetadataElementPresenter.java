/*
 * Drives the add-attribute dialog. handle() fills the Type combo with every type from
 * MetadataFieldTypeFactory and hides the Format row. When formatting is supported, it shows that
 * row only while Date is selected. onSave() checks that a type is chosen and that the name is not
 * empty, then builds the new element and, for dates, its format. Callers read the result through
 * getNewElement() after an empty error list.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.ErrorMessage;
import com.garletia.mule.datamapper.ui.IDialogEditorPresenter;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.SimpleMetadataFieldType;
import com.garletia.mule.datamapper.ui.graph.format.MetadataFieldTypeFactory;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;

public class AddFlatMetadataElementPresenter<T extends AddFlatMetadataElementEditor> implements
		IDialogEditorPresenter<T> {

	private T editor;
	private GraphMetadata parentMetadata;
	/**
	 * When false, the Format row stays hidden and no format is recorded, even for dates.
	 */
	private final boolean supportFieldFormating;
	private TreeMetadataEditorPresenter<? extends TreeMetadataEditor> treeMetadataEditorPrensenter;
	/**
	 * Null until a save passes validation; after that it holds the element built from the form.
	 */
	private TreeMetadataElement newElement;

	/**
	 * Creates a presenter for Attributes to be added in the
	 * {@link TreeMetadataEditorPresenter}
	 *
	 * @param parentMetadata
	 *            the metadata the new element is added to
	 * @param supportFieldFormating
	 *            whether a format can be entered for date fields
	 */
	public AddFlatMetadataElementPresenter(GraphMetadata parentMetadata, boolean supportFieldFormating) {
		setParentMetadata(parentMetadata);
		this.supportFieldFormating = supportFieldFormating;
	}

	@Override
	public void handle(final T editor) {
		setEditor(editor);

		// Hidden by default, because no type is selected yet.
		editor.getFormatContainer().setVisible(false);
		if (supportFieldFormating) {
			this.getEditor().getTypes().addSelectionChangedListener(new ISelectionChangedListener() {

				@Override
				public void selectionChanged(SelectionChangedEvent event) {
					ISelection selectedType = editor.getTypes().getSelection();
					if (!selectedType.isEmpty()) {
						StructuredSelection type = (StructuredSelection) selectedType;
						// Compares against the Date constant by identity; any other type hides the
						// row again.
						if (SimpleMetadataFieldType.Date == type.getFirstElement()) {
							editor.getFormatContainer().setVisible(true);
						} else {
							editor.getFormatContainer().setVisible(false);
						}

					}
				}
			});
		}
		this.getEditor().getTypes().setContentProvider(new IStructuredContentProvider() {

			@Override
			public void dispose() {
				// nothing to do

			}

			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
				// nothing to do
			}

			@Override
			public Object[] getElements(Object inputElement) {
				// The input must be an IMetadataType array, which is what the setInput call at the
				// end of handle() supplies.
				return (IMetadataType[]) inputElement;
			}
		});
		this.getEditor().getTypes().setLabelProvider(new LabelProvider() {

			@Override
			public String getText(Object element) {

				return ((IMetadataType) element).getLabel();
			}
		});

		// Subclasses can narrow the offered types by overriding getSupportedTypes().
		List<? extends IMetadataType> allTypes = getSupportedTypes();
		this.getEditor().getTypes()
				.setInput(allTypes.toArray(new IMetadataType[allTypes.size()]));
	}
	

	public List<? extends IMetadataType> getSupportedTypes() {
		return MetadataFieldTypeFactory.getAllTypes();
	}

	@Override
	public List<ErrorMessage> onSave() {
		List<ErrorMessage> result = Collections.<ErrorMessage> emptyList();
		result = onSaveAttribute();
		return result;
	}

	private List<ErrorMessage> onSaveAttribute() {

		ISelection selectedType = this.getEditor().getTypes().getSelection();

		// No type selected is reported before the name is looked at.
		if (selectedType.isEmpty()) {
			return Arrays.asList(new ErrorMessage[]{new ErrorMessage("Type can not be empty")});
		}
		StructuredSelection type = (StructuredSelection) selectedType;

		IMetadataType metadataType = (IMetadataType) type.getFirstElement();
		String argName = this.getEditor().getNameLabel().getText();

		// Finds any existing field in the parent metadata with the same name and passes it to
		// validateName.
		FieldMetadata otherField = TreeMetadataUtils.getField(
				getParentMetadata(), argName);

		List<ErrorMessage> errors = validateName(argName, otherField);
		if (!errors.isEmpty()) {
			return errors;
		}
		// The element is built only after validation passes, so a failed save leaves the previous
		// newElement in place.
		setNewElement(new TreeMetadataElement(metadataType, new QName(argName)));
		// Example: a Date type with formatting supported stores the Format text; a String type, or
		// formatting switched off, stores none.
		if (metadataType == SimpleMetadataFieldType.Date && supportFieldFormating) {
			getNewElement().setFormat(this.getEditor().getFormat().getText());
		}

		return Collections.emptyList();

	}

	/**
	 * The base check rejects only an empty name; it ignores otherField, and a name of spaces
	 * passes because isEmpty is used, not a blank check.
	 */
	public List<ErrorMessage> validateName(String argName, FieldMetadata otherField) {
		if (argName.isEmpty()) {
			return Arrays.asList(new ErrorMessage[]{new ErrorMessage("Name property can not be empty")});
		}
		return Collections.emptyList();
	}

	@Override
	public boolean onCancel() {
		// Cancelling never needs confirmation.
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

	public void setTreeMetadataEditorPrensenter(TreeMetadataEditorPresenter<? extends TreeMetadataEditor> treeMetadataEditorPrensenter) {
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

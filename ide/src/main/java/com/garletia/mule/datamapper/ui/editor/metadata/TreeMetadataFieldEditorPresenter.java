/*
 * Connects a TreeMetadataFieldEditor to one FieldMetadata within a mapping format. handle must run
 * first. It installs the combo providers and loads the format's supported field types. It then
 * fills name, type, length, scale and format from the field and sets whether the decimal group and
 * format container are visible. onSave reads the widgets back, checks them, and stores the results
 * in the presenter's own fields for callers to read. It returns the first problem as a one-element
 * list, or an empty list when all checks pass.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.tordarel.gui.model.FieldMetadata;
import com.garletia.mule.datamapper.ui.ErrorMessage;
import com.garletia.mule.datamapper.ui.IDialogEditorPresenter;
import com.garletia.mule.datamapper.ui.graph.IMappingFormat;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.SimpleMetadataFieldType;
import com.garletia.mule.datamapper.ui.graph.format.MetadataFieldTypeFactory;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;

public class TreeMetadataFieldEditorPresenter<T extends TreeMetadataFieldEditor> implements IDialogEditorPresenter<T> {

	/**
	 * Set only in handle; onSave uses it and fails if handle was not called first.
	 */
	private TreeMetadataFieldEditor editor;
	private String name;
	private String format;
	private IMetadataType type;
	private final FieldMetadata field;
	private String length;
	private String scale;
	private final IMappingFormat mappingFormat;

	public TreeMetadataFieldEditorPresenter(FieldMetadata field, IMappingFormat format) {
		this.field = field;
		mappingFormat = format;
	}

	@Override
	public void handle(T editor) {
		this.editor = editor;
		// The provider casts the input straight to IMetadataType[], matching the array passed to
		// setInput below.
		this.editor.getTypes().setContentProvider(new IStructuredContentProvider() {

			@Override
			public void dispose() {
			}

			@Override
			public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
			}

			@Override
			public Object[] getElements(Object inputElement) {
				return (IMetadataType[]) inputElement;
			}
		});
		this.editor.getTypes().setLabelProvider(new LabelProvider() {
			@Override
			public String getText(Object element) {
				return ((IMetadataType) element).getLabel();
			}

		});

		List<IMetadataType> allTypes = mappingFormat.getFactory().createMappingFormatSupports().getSupportedFieldTypes();
		this.editor.getTypes().setInput(allTypes.toArray(new IMetadataType[allTypes.size()]));
		String label = getLabel();
		this.editor.getNameLabel().setText(label);

		// The type is built from the field; the combo shows it selected only if it matches one of
		// the supported types.
		this.editor.getTypes().setSelection(new StructuredSelection(MetadataFieldTypeFactory.createMetadataFieldType(this.getField())));
		// Length and scale are prefilled only when the field has a non-empty value, leaving the
		// texts blank otherwise.
		String length = TreeMetadataUtils.getLength(field);
		if (!StringUtils.isEmpty(length)) {
			editor.getLength().setText(length);
		}
		String scale = TreeMetadataUtils.getScale(field);
		if (!StringUtils.isEmpty(scale)) {
			editor.getScale().setText(scale);
		}
		// Types are compared by identity with the SimpleMetadataFieldType constants.
		IMetadataType fieldType = MetadataFieldTypeFactory.createMetadataFieldType(field);
		if (fieldType != SimpleMetadataFieldType.Decimal) {
			editor.getDecimalProperties().setVisible(false);
		}
		// The listener is added after the initial selection, so the visibility set just above is
		// not overridden by that first selection.
		editor.getTypes().addSelectionChangedListener(new ISelectionChangedListener() {
			@Override
			public void selectionChanged(SelectionChangedEvent selectionChangedEvent) {
				// An empty selection leaves the decimal group's visibility as it was.
				if (selectionChangedEvent.getSelection().isEmpty()) {
					return;
				}
				IMetadataType metadataType = getSelectedType(selectionChangedEvent.getSelection());
				editor.getDecimalProperties().setVisible(metadataType == SimpleMetadataFieldType.Decimal);
			}
		});

		// When the format supports field formatting, the container is shown and prefilled from the
		// field's format value.
		boolean supportFieldFormating = mappingFormat.getFactory().createMappingFormatSupports().supportFieldFormating();
		if (supportFieldFormating) {
			editor.getFormatContainer().setVisible(true);
			Object formatValue = TreeMetadataUtils.getFormat(this.getField());
			if (formatValue != null) {
				this.editor.getFormat().setText(formatValue.toString());
			}
		} else {
			editor.getFormatContainer().setVisible(false);
		}
	}
	
	public String getLength() {
		return length;
	}

	public void setLength(String length) {
		this.length = length;
	}

	public String getScale() {
		return scale;
	}

	public void setScale(String scale) {
		this.scale = scale;
	}

	public String getLabel() {
		return TreeMetadataUtils.getFieldLabel(this.getField());
	}

	@Override
	public List<ErrorMessage> onSave() {
		String argName = editor.getNameLabel().getText();
		if (argName.isEmpty()) {
			return Arrays.asList(new ErrorMessage("Name property can not be empty"));
		}
		setName(argName);
		ISelection typeSelection = editor.getTypes().getSelection();
		if (typeSelection.isEmpty()) {
			return Arrays.asList(new ErrorMessage("Type can not be empty"));
		}
		IMetadataType metadataType = getSelectedType(typeSelection);
		setType(metadataType);
		if (metadataType == SimpleMetadataFieldType.Date) {
			setFormat(editor.getFormat().getText());
		}
		if (metadataType == SimpleMetadataFieldType.Decimal) {
			String lengthValueText = editor.getLength().getText();
			if(StringUtils.isEmpty(lengthValueText)){
				return Arrays.asList(new ErrorMessage("Length can not be empty"));
			}
			if(!isNumber(lengthValueText)){
				return Arrays.asList(new ErrorMessage("Length should be number"));
			}
			this.length = lengthValueText;
			String scaleValueText = editor.getScale().getText();

			if(StringUtils.isEmpty(scaleValueText)){
				return Arrays.asList(new ErrorMessage("Scale can not be empty"));
			}

			if(!isNumber(scaleValueText)){
				return Arrays.asList(new ErrorMessage("Scale should be number"));
			}

			// Scale must be strictly less than length: length 12 with scale 2 passes, while length
			// 5 with scale 5 is rejected. Negative values are not rejected by this check.
			if(Integer.parseInt(lengthValueText)<=Integer.parseInt(scaleValueText)){
				return Arrays.asList(new ErrorMessage("Scale can not be grater than Length"));
			}

			this.scale = scaleValueText;
		}
		return Collections.emptyList();
	}

	/**
	 * Accepts only what Integer.parseInt accepts: "12" and "-3" pass, while "12.5", " 12" with a
	 * space, and values outside the int range fail.
	 */
	protected boolean isNumber(String lengthValueText) {
		try {
			Integer.parseInt(lengthValueText);
		}catch (Exception e){
			return false;
		}
		return true;
	}

	/**
	 * Expects a StructuredSelection and returns its first element, or null when it is empty.
	 */
	protected IMetadataType getSelectedType(ISelection selectedType) {
		StructuredSelection type = (StructuredSelection) selectedType;
		IMetadataType metadataType = (IMetadataType) type.getFirstElement();
		return metadataType;
	}

	/**
	 * Cancel is always allowed and leaves the stored values untouched.
	 */
	@Override
	public boolean onCancel() {
		return true;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public void setType(IMetadataType type) {
		this.type = type;
	}

	public IMetadataType getType() {
		return type;
	}

	public void setFormat(String format) {
		this.format = format;
	}

	public String getFormat() {
		return format;
	}

	public FieldMetadata getField() {
		return field;
	}

}

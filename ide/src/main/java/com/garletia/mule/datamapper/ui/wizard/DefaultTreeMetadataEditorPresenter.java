/*
 * Presents a dialog editor for a single tree metadata element: a name, a type chosen from an
 * element type or a list of elements, and a list of children. handle binds the editor's widgets
 * and hands the children table to a nested TreeMetadataEditorPresenter. onSave checks the name and
 * type, then builds a new root from the widget values and the nested presenter's elements. setRoot
 * must be called before handle for the editor to open filled in. handle must run before onSave,
 * which reads both the editor and the nested presenter that handle creates.
 */
package com.garletia.mule.datamapper.ui.wizard;

import com.tordarel.commons.utils.StringUtils;
import com.garletia.mule.datamapper.ui.ErrorMessage;
import com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataEditor;
import com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataEditorPresenter;
import com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataElement;
import com.garletia.mule.datamapper.ui.graph.ElementMetadataType;
import com.garletia.mule.datamapper.ui.graph.IMappingFormat;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.ListMetadataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.eclipse.jface.viewers.ArrayContentProvider;
import org.eclipse.jface.viewers.StructuredSelection;

public class DefaultTreeMetadataEditorPresenter<T extends DefaultTreeMetadataEditor> implements ITreeMetadataEditorPresenter<T> {

	private IMappingFormat format;

	private TreeMetadataEditorPresenter<TreeMetadataEditor> childrenFieldsPresenter;

	/**
	 * The element being edited. It is null until setRoot or a successful onSave, and while it is
	 * null handle leaves the name and type widgets empty.
	 */
	private TreeMetadataElement root;

	private T editor;

	public DefaultTreeMetadataEditorPresenter(IMappingFormat format) {
		this.format = format;
	}

	@Override
	public void handle(T editor) {
		this.editor = editor;
		// Each call creates a new nested presenter and replaces the one from any earlier call, so
		// onSave always reads the children of the table bound last.
		handleTreeMetadataEditor(editor);
		// Handle the type combobox
		editor.getType().setContentProvider(new ArrayContentProvider());

		// Handler: Elements
		ElementMetadataType elementMetadataFieldType = ElementMetadataType.get();
		ListMetadataType listMetadataFieldType = new ListMetadataType(elementMetadataFieldType);
		editor.getType().setInput(new IMetadataType[] { elementMetadataFieldType, listMetadataFieldType });

		if (root != null) {
			this.editor.getNameLabel().setText(root.getName());
			this.editor.getType().setSelection(new StructuredSelection(root.getType()));
		}
	}

	protected TreeMetadataEditorPresenter<? extends TreeMetadataEditor> handleTreeMetadataEditor(T editor) {
		childrenFieldsPresenter = new TreeMetadataEditorPresenter<TreeMetadataEditor>(format);
		if (root != null) {
			// The children array is copied into a new mutable list, so edits in the table do not
			// touch the current root's array before onSave.
			childrenFieldsPresenter.setElements(new ArrayList<TreeMetadataElement>(Arrays.asList(root.getChildren())));
		}
		childrenFieldsPresenter.handle(editor.getChildrenFields());
		return childrenFieldsPresenter;
	}

	@Override
	public List<ErrorMessage> onSave() {
		editor.setFocus();
		List<TreeMetadataElement> elements = childrenFieldsPresenter.getElements();
		StructuredSelection typeSelection = (StructuredSelection) editor.getType().getSelection();
		String name = editor.getNameLabel().getText();
		if (StringUtils.isEmpty(name)) {
			// Checking stops at the first failure, so at most one message is returned; an empty
			// list means the root was replaced.
			return Arrays.asList(new ErrorMessage("Name field is mandatory"));
		} else if (typeSelection.isEmpty()) {
			return Arrays.asList(new ErrorMessage("Type field is mandatory"));
		}
		IMetadataType selectedType = (IMetadataType) typeSelection.getFirstElement();
		// A new element replaces the root rather than updating it, so the previous root object
		// keeps its old name, type and children.
		setRoot(new TreeMetadataElement(selectedType, new QName(name)));
		getRoot().setChildren(elements.toArray(new TreeMetadataElement[elements.size()]));
		return Collections.emptyList();
	}

	@Override
	public boolean onCancel() {
		// Always returns true, whatever the editor holds.
		return true;
	}

	@Override
	public void setRoot(TreeMetadataElement root) {
		this.root = root;
	}

	@Override
	public TreeMetadataElement getRoot() {
		return root;
	}
}

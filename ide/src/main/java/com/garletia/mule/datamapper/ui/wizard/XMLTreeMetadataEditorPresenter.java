/*
 * Drives an XML tree metadata editor through two phases. handle stores the editor, builds an
 * XML-format child presenter seeded with the current root's children, and shows the root's name in
 * the name label. onSave reads the edited children and the label text back, then replaces root
 * with a new element typed by ElementMetadataType.get() that holds those children. setRoot must
 * come before handle for existing data to appear, and handle must come before onSave, which uses
 * both the editor and childrenFieldsPresenter.
 */
package com.garletia.mule.datamapper.ui.wizard;

import com.tordarel.commons.utils.StringUtils;
import com.garletia.mule.datamapper.ui.ErrorMessage;
import com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataEditor;
import com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataElement;
import com.garletia.mule.datamapper.ui.graph.ElementMetadataType;
import com.garletia.mule.datamapper.ui.graph.IMetadataType;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

public class XMLTreeMetadataEditorPresenter<T extends XMLTreeMetadataEditor> implements
		ITreeMetadataEditorPresenter<T> {

	private com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataEditorPresenter<TreeMetadataEditor> childrenFieldsPresenter;
	private T editor;
	private TreeMetadataElement root;

	@Override
	public void handle(T editor) {
		this.editor = editor;
		handleTreeMetadataEditor(editor);
		if (root != null) {
			this.editor.getNameLabel().setText(root.getName());
		}
	}

	protected com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataEditorPresenter<? extends TreeMetadataEditor> handleTreeMetadataEditor(
			T editor) {
		// Each call builds a new child presenter and replaces the earlier one, so onSave reads
		// from the editor bound most recently.
		childrenFieldsPresenter = new com.garletia.mule.datamapper.ui.editor.metadata.TreeMetadataEditorPresenter<TreeMetadataEditor>(
				MappingFormat.XML);
		if (root != null) {
			// Arrays.asList gives a fixed-size list, so it is wrapped in an ArrayList to let the
			// child presenter add and remove fields.
			childrenFieldsPresenter.setElements(new ArrayList<TreeMetadataElement>(Arrays.asList(root.getChildren())));
		}
		childrenFieldsPresenter.handle(editor.getChildrenFields());
		return childrenFieldsPresenter;
	}

	@Override
	public List<ErrorMessage> onSave() {
		List<TreeMetadataElement> elements = childrenFieldsPresenter.getElements();
		String name = editor.getNameLabel().getText();
		// Returns before root is touched, so a rejected save leaves the previous root and its
		// children in place.
		if (StringUtils.isEmpty(name)) {
			return Arrays.asList(new ErrorMessage("Name field is mandatory"));
		}
		IMetadataType selectedType = ElementMetadataType.get();
		setRoot(new TreeMetadataElement(selectedType, new QName(name)));
		getRoot().setChildren(elements.toArray(new TreeMetadataElement[elements.size()]));
		return Collections.emptyList();
	}

	@Override
	public boolean onCancel() {
		// Cancelling is always allowed and keeps no edits, because root only changes in onSave.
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

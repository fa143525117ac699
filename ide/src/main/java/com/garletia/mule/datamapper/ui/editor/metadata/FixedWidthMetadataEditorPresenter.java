/*
 * Presents a FixedWidthMetadataEditor and builds a TreeMetadataElement root from it. Call setRoot
 * before handle to prefill the name and the child fields. handle passes the field list to a child
 * tree presenter. onSave rebuilds the root from the name text and the child presenter's elements,
 * so it needs handle to have run first.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.tordarel.commons.utils.StringUtils;
import com.garletia.mule.datamapper.ui.ErrorMessage;
import com.garletia.mule.datamapper.ui.graph.ElementMetadataType;
import com.garletia.mule.datamapper.ui.graph.ListMetadataType;
import com.garletia.mule.datamapper.ui.wizard.ITreeMetadataEditorPresenter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

public class FixedWidthMetadataEditorPresenter<T extends FixedWidthMetadataEditor> implements ITreeMetadataEditorPresenter<T> {

	private TreeMetadataFixedWidthEditorPresenter<FixedWidthTreeMetadataEditor> csvFieldsEditor;

	private TreeMetadataElement root;

	private T editor;

	public void handle(T editor) {
		this.editor = editor;
		csvFieldsEditor = new TreeMetadataFixedWidthEditorPresenter<FixedWidthTreeMetadataEditor>();
		if (root != null) {
			editor.getNameField().setText(root.getName());
			// The children are copied into an ArrayList because Arrays.asList is fixed-size and
			// the child presenter's list must allow adding and removing rows.
			csvFieldsEditor.setElements(new ArrayList<TreeMetadataElement>(Arrays.asList(root.getChildren())));
		}
		csvFieldsEditor.handle(editor.getEditor());
	}

	public List<ErrorMessage> onSave() {
		String nameText = editor.getNameField().getText();
		if (StringUtils.isEmpty(nameText)) {
			// An empty name returns this single error and leaves any earlier root in place.
			return Arrays.asList(new ErrorMessage("Name field is mandatory"));
		}
		// On success a fresh root replaces the old one: a list of elements named by the entered
		// text, holding the fields currently in the child presenter.
		root = new TreeMetadataElement(new ListMetadataType(ElementMetadataType.get()), new QName(nameText));
		root.addChildren(csvFieldsEditor.getElements());
		return Collections.emptyList();
	}

	public boolean onCancel() {
		return true;
	}

	public TreeMetadataElement getRoot() {
		return root;
	}

	public void setRoot(TreeMetadataElement root) {
		this.root = root;
	}
}

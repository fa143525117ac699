/*
 * Presenter that maps the CSV metadata form to a root TreeMetadataElement and back. Calling
 * setRoot before handle preloads the form's name, field list and delimiter. onSave builds a new
 * root from the name, the selected delimiter and the field presenter's elements. handle must run
 * before onSave, which reads the editor that handle stored.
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

public class CSVMetadataEditorPresenter<T extends CSVMetadataEditor> implements ITreeMetadataEditorPresenter<T> {

	private TreeMetadataCSVEditorPresenter<TreeMetadataEditor> csvFieldsEditor;
	private TreeMetadataElement root;
	private T editor;

	@Override
	public void handle(T editor) {
		this.editor = editor;
		csvFieldsEditor = new TreeMetadataCSVEditorPresenter<TreeMetadataEditor>();
		if (root != null) {
			editor.getNameField().setText(root.getName());
			// Copies the children into a new list, so adding or removing fields in the presenter
			// does not change the root's array.
			csvFieldsEditor.setElements(new ArrayList<>(Arrays.asList(root.getChildren())));
			editor.setSelectedDelimiter(root.getDelimiter());
		}
		csvFieldsEditor.handle(editor.getEditor());
	}

	@Override
	public List<ErrorMessage> onSave() {
		String nameText = editor.getNameField().getText();
		// An empty name stops the save with a single error and leaves the previous root in place.
		if (StringUtils.isEmpty(nameText)) {
			return Arrays.asList(new ErrorMessage("Name field is mandatory"));
		}
		// Each successful save replaces the root with a list-of-elements node whose QName is the
		// raw name text, with no namespace.
		root = new TreeMetadataElement(new ListMetadataType(ElementMetadataType.get()), new QName(nameText));
		root.setDelimiter(editor.getSelectedDelimiter());
		root.addChildren(csvFieldsEditor.getElements());
		return Collections.<ErrorMessage> emptyList();
	}

	@Override
	public TreeMetadataElement getRoot() {
		return root;
	}

	@Override
	public void setRoot(TreeMetadataElement root) {
		this.root = root;
	}

	@Override
	public boolean onCancel() {
		return true;
	}

}

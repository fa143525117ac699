/*
 * Validates and captures the input of a NewXMLNameSpaceEditor. handle must be given the editor
 * before onSave, which reads the namespace text first and then the prefix text, and returns a
 * single error for the first one that is empty. Only when both are non-empty are the texts copied
 * into this presenter, where callers read them with getNamespace and getPrefix.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.garletia.mule.datamapper.ui.ErrorMessage;
import com.garletia.mule.datamapper.ui.IDialogEditorPresenter;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class NewXMLNameSpacePresenter implements IDialogEditorPresenter<NewXMLNameSpaceEditor> {
	
	private String namespace;
	private String prefix;
	private NewXMLNameSpaceEditor editor;

	public void handle(NewXMLNameSpaceEditor editor) {
		this.editor = editor;
	}

	@Override
	public List<ErrorMessage> onSave() {
		// Because the namespace is checked first, when both inputs are empty only the namespace
		// error is returned.
		if(editor.getNamespace().getText().isEmpty()){
			return Arrays.asList(new ErrorMessage("Namespace can not be empty"));
		}else if (editor.getPrefix().getText().isEmpty()){
			return Arrays.asList(new ErrorMessage("Prefix can not be empty"));
		}else{
			// The stored values change only on a successful save, so a failed save leaves earlier
			// values in place.
			setNamespace(editor.getNamespace().getText());
			setPrefix(editor.getPrefix().getText());
			return Collections.emptyList();
		}
	}

	@Override
	public boolean onCancel() {
		return true;
	}

	public void setNamespace(String namespace) {
		this.namespace = namespace;
	}

	public String getNamespace() {
		return namespace;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	public String getPrefix() {
		return prefix;
	}

}

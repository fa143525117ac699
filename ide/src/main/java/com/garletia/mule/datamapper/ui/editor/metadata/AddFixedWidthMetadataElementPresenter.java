/*
 * Extends the flat attribute presenter with a width that must be digits only and must not be
 * blank. Width is checked before the base validation, and it is only stored on the new element
 * after the base validation succeeds.
 */
package com.garletia.mule.datamapper.ui.editor.metadata;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.ErrorMessage;

import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.aldetec.util.string.StringUtils;

public class AddFixedWidthMetadataElementPresenter<T extends AddFixedWidthMetadataElementEditor> extends
		AddFlatMetadataElementPresenter<T> {

	/**
	 * Matches zero or more digits, so an empty string also matches.
	 */
	private static final Pattern FULL_PATTERN = Pattern.compile("[0-9]*");

	public AddFixedWidthMetadataElementPresenter(GraphMetadata parentMetadata) {
		super(parentMetadata, true);
	}

	@Override
	public void handle(T editor) {
		super.handle(editor);
		editor.getWidthText().addVerifyListener(new VerifyListener() {

			public void verifyText(VerifyEvent e) {
				// Each inserted chunk, typed or pasted, must be all digits; for example "12a" is
				// rejected outright.
				e.doit = e.text.isEmpty() || FULL_PATTERN.matcher(e.text).matches();
			}
		});
	}

	@Override
	public List<ErrorMessage> onSave() {
		// A blank width fails before type and name are checked, so its error is the one reported
		// first.
		if (StringUtils.isBlank(this.getEditor().getWidthText().getText())) {
			return Arrays.asList(new ErrorMessage[]{new ErrorMessage("Width property can not be empty")});
		}

		List<ErrorMessage> onSave = super.onSave();
		// the new element only exists when the base validation passed
		if (onSave.isEmpty()) {
			getNewElement().setWidth(Long.parseLong(this.getEditor().getWidthText().getText()));
		}
		return onSave;
	}


}

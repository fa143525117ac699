package com.garletia.mule.datamapper.ui.widget;

import java.util.regex.Pattern;

import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;

/**
 * A verify listener that ensures the input text to be a valid c variable identifier.
 * Constraints:
 * 1. No white spaces or special characters.
 * 2. Only letters and underscores as first character.
 */
public class CIdentifierVerifyListener implements VerifyListener {

	/**
	 * Used for text that goes in at the start of the field, so its first character cannot be a
	 * digit.
	 */
	private static final Pattern FULL_PATTERN = Pattern.compile("^[a-zA-Z_][a-zA-Z0-9_]*$"); //$NON-NLS-1$

	private static final Pattern FRAGMENT_PATTERN = Pattern.compile("^[a-zA-Z0-9_]*$"); //$NON-NLS-1$

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void verifyText(VerifyEvent e) {
		if (e.start == 0) {
			// Empty text is always allowed, so deletions are never blocked.
			e.doit = e.text.isEmpty() || FULL_PATTERN.matcher(e.text).matches();
		} else {
			e.doit = e.text.isEmpty() || FRAGMENT_PATTERN.matcher(e.text).matches();
		}
	}

}

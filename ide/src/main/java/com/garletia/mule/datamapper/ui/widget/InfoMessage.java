package com.garletia.mule.datamapper.ui.widget;

import com.garletia.mule.datamapper.ui.IUserMessageLogger;

import org.eclipse.jface.fieldassist.FieldDecorationRegistry;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.CLabel;
import org.eclipse.swt.widgets.Composite;

/**
 * <code>CLabel</code> wrapper that provide showMessage hints, warnings and
 * errors to the user.
 */
public class InfoMessage extends CLabel implements IUserMessageLogger {

	/**
	 * Default constructor that creates the widget and hide it. (it will become
	 * visible only if a hint or an error has to be notified to the user).
	 * 
	 * @param parent
	 *            dialog parent.
	 * @param style
	 *            style used to configure the widget.
	 */
	public InfoMessage(Composite parent, int style) {
		// CENTER and MULTI are always added to the caller's style, so messages are centred and may
		// span several lines.
		super(parent, style | SWT.CENTER | SWT.MULTI);
		setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_INFORMATION).getImage());
		// Hidden until one of the show methods is called, so an empty label takes no visible
		// space.
		setVisible(false);
	}

	/* (non-Javadoc)
	 * @see com.garletia.mule.datamapper.ui.IUserMessageLogger#showHintMessage(java.lang.String)
	 */
	
	public void showHintMessage(String message) {
		// The image is reset on every call because the same label is reused for hints, warnings
		// and errors.
		setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_INFORMATION).getImage());
		setText(message);
		setVisible(true);
	}

	/* (non-Javadoc)
	 * @see com.garletia.mule.datamapper.ui.IUserMessageLogger#showErrorMessage(java.lang.String)
	 */
	
	public void showErrorMessage(String message) {
		setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_ERROR).getImage());
		setText(message);
		setVisible(true);
	}

	/* (non-Javadoc)
	 * @see com.garletia.mule.datamapper.ui.IUserMessageLogger#showWarningMessage(java.lang.String)
	 */
	
	public void showWarningMessage(String message) {
		setImage(FieldDecorationRegistry.getDefault().getFieldDecoration(FieldDecorationRegistry.DEC_WARNING).getImage());
		setText(message);
		setVisible(true);
	}

	/* (non-Javadoc)
	 * @see com.garletia.mule.datamapper.ui.IUserMessageLogger#hideMessage()
	 */
	
	public void hideMessage() {
		// The text is cleared as well as hidden so a stale message cannot reappear if the label is
		// later made visible by other code.
		setText("");
		setVisible(false);
	}

}

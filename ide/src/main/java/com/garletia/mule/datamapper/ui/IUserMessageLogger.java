package com.garletia.mule.datamapper.ui;

/**
 * Used to show(hide) messages to the user.
 *
 */
public interface IUserMessageLogger {
	/**
	 * Each show call replaces the message on display.
	 */
	void showHintMessage(String message);
	
	void showErrorMessage(String message);
	
	void showWarningMessage(String message);
	
	void hideMessage();
}

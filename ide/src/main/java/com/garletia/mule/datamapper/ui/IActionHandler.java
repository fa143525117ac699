package com.garletia.mule.datamapper.ui;

/**
 * A callback that is invoked after an action has run.
 */
public interface IActionHandler {
	
	/**
	 * Notify that action was performed
	 */
	void onActionPerform();
}

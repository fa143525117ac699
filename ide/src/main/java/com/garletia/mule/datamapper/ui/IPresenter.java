package com.garletia.mule.datamapper.ui;

import org.eclipse.swt.widgets.Composite;

/**
 * Base interface for all presenter like components
 *
 */
public interface IPresenter<T extends Composite> {
	/**
	 * handle current view
	 */
	void handle(T view);
}

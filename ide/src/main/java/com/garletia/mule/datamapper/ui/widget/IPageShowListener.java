/*
 * Callbacks for when a page is entered, left, or finished with progress.
 */
package com.garletia.mule.datamapper.ui.widget;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IPageShowListener {
	void onExit();
	void onEnter();
	void onFinish(IProgressMonitor monitor);
}

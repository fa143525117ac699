/*
 * Marks editors that can reload their content on request.
 */
package com.garletia.mule.datamapper.ui.view;

public interface IReOpenAware {

	public void reOpen();
}

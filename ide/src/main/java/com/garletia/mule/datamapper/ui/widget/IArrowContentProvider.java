package com.garletia.mule.datamapper.ui.widget;

import java.util.List;

/**
 * Provides the arrows to be drawn for a given input.
 */
public interface IArrowContentProvider  {
	/**
	 * The result is sorted in place by the caller, so it must be a modifiable list.
	 */
	List<IArrowData> getData(Object someData);
}

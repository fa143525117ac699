/*
 * Describes one arrow: its model element, the tree elements it joins, and its paint order.
 */
package com.garletia.mule.datamapper.ui.widget;

public interface IArrowData {
	Object getArrowSourceElement();
	Object getArrowTargetElement();
	Object getElement();
	int getZ_index();
}

/*
 * Callbacks from ArrowComposite when an arrow is selected, double-clicked or unselected.
 */
package com.garletia.mule.datamapper.ui.widget;

public interface IArrowSelectionListener {
	public void onArrowSelected(ArrowComposite.ArrowItem item);
	public void onArrowDoubleClicked(ArrowComposite.ArrowItem item);
	public void onArrowUnselected(ArrowComposite.ArrowItem item);
}

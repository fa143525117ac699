/*
 * Supplies a line style and a color for each arrow's model element.
 */
package com.garletia.mule.datamapper.ui.widget;

import org.eclipse.swt.graphics.Color;

public interface IArrowStyleProvider {
	
	public int getStyle(Object element);

	public Color getColor(Object element);
}

/*
 * IArrowData holding a model element, its source and target tree elements, and a z-index that
 * defaults to 0; setZ_index changes it, but ArrowComposite only reorders on its next reload.
 */
package com.garletia.mule.datamapper.ui.widget;

public class DefaultArrowData implements IArrowData {

	private Object source;
	private Object target;
	private Object element;
	private int z_index = 0;
	
	public DefaultArrowData(Object element, Object sourceElement, Object targetElement) {
		this.element = element;
		source = sourceElement;
		target = targetElement;
	}
	
	public DefaultArrowData(Object element, Object sourceElement, Object targetElement, int z_index) {
		this.element = element;
		source = sourceElement;
		target = targetElement;
		this.z_index  = z_index;
	}
	
	@Override
	public Object getArrowSourceElement() {
		return source;
	}

	@Override
	public Object getArrowTargetElement() {
		return target;
	}
	@Override
	public Object getElement() {
		return element;
	}
	public void setZ_index(int z_index) {
		this.z_index = z_index;
	}
	
	@Override
	public int getZ_index() {
		return z_index;
	}

}

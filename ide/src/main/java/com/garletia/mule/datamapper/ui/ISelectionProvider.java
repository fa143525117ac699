/*
 * Generic source of a current selection of type T, read on demand.
 */
package com.garletia.mule.datamapper.ui;

public interface ISelectionProvider<T> {
	T getSelection();
}

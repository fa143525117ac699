/*
 * SWT and Eclipse workbench helpers: a trimmed non-empty text check, a tab index lookup, and
 * running a task on the workbench display thread either asynchronously or while waiting.
 */
package com.garletia.mule.datamapper.ui.utils;

import org.eclipse.swt.custom.CTabFolder;
import org.eclipse.swt.custom.CTabItem;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;

public class UIUtils {
	public static boolean isTextNonEmpty(Text textField) {
		String text = textField.getText();
		if (text != null && text.trim().length() > 0) {
			return true; // valid non empty
		}
		return false;
	}

	/**
	 * Compares by identity; returns -1 when the item is not in the folder.
	 */
	public static int getCTabIndex(CTabFolder folder, CTabItem item) {
		CTabItem[] items = folder.getItems();
		int index = 0;
		for (CTabItem cTabItem : items) {
			if (item == cTabItem) {
				return index;
			}
			index++;
		}
		return -1;
	}

	/**
	 * When the workbench is not running the task is silently dropped; runAndWait behaves the same
	 * way.
	 */
	public static void runLater(Runnable task) {
		if (PlatformUI.isWorkbenchRunning()) {
			PlatformUI.getWorkbench().getDisplay().asyncExec(task);
		}
	}

	public static void runAndWait(Runnable task) {
		if (PlatformUI.isWorkbenchRunning()) {
			PlatformUI.getWorkbench().getDisplay().syncExec(task);
		}
	}
}

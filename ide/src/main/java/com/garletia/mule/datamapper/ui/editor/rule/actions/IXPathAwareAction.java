/*
 * An action that accepts an XPath to use when it next runs.
 */
package com.garletia.mule.datamapper.ui.editor.rule.actions;

import org.eclipse.jface.action.IAction;

public interface IXPathAwareAction extends IAction {
	void setXPath(String xpath);
}

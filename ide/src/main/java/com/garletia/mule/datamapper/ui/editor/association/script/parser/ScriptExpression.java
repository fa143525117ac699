/*
 * Root node of a parsed script, keeping its top-level nodes in the order the parser adds them.
 */
package com.garletia.mule.datamapper.ui.editor.association.script.parser;

import java.util.LinkedList;

public class ScriptExpression implements IExpressionContainerAware {
	private LinkedList<IExpression> children = new LinkedList<IExpression>();
	
	/**
	 * Returns the live list, not a copy.
	 */
	public LinkedList<IExpression> getChildren() {
		return children;
	}
	
	@Override
	public void addChild(IExpression expression) {
		this.children.add(expression);	
	}
	
	@Override
	public void visit(ExpressionVisitor visitor) {
		visitor.visitScriptExpression(this);
	}
}

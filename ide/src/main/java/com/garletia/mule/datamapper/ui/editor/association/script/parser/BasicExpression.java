package com.garletia.mule.datamapper.ui.editor.association.script.parser;

/**
 * A plain word of a script: a variable, field or keyword name.
 */
public class BasicExpression implements IExpressionNameAware {
	private String name;

	public String getName() {
		return name;
	}

	@Override
	public void setName(String name) {
		this.name = name;
	}

	@Override
	public void visit(ExpressionVisitor visitor) {
		visitor.visitBasicExpression(this);
	}

	@Override
	public String toString() {
		// Returns the name exactly as set, or null until setName has been called.
		return name;
	}
}

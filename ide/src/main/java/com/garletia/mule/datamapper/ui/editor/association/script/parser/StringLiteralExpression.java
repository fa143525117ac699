package com.garletia.mule.datamapper.ui.editor.association.script.parser;

/**
 * A quoted string of a script; its name is the text between the quotes.
 */
public class StringLiteralExpression implements IExpressionNameAware {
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
		visitor.visitStringLiteral(this);
	}

	@Override
	public String toString() {
		// For a name abc this returns "abc" with the quotes around it; a null name gives "null" in
		// quotes.
		return "\"" + name + "\"";
	}
}

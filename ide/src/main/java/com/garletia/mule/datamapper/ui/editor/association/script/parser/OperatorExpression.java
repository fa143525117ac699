package com.garletia.mule.datamapper.ui.editor.association.script.parser;

/**
 * An operator or separator character of a script.
 */
public class OperatorExpression implements IExpression {
	/**
	 * The parser builds it from a single character, such as "," or "+".
	 */
	private final String operator;

	public OperatorExpression(String operator) {
		this.operator = operator;
	}

	public String getOperator() {
		return operator;
	}

	@Override
	public void visit(ExpressionVisitor visitor) {
		visitor.visitOperatorExpression(this);
	}

	@Override
	public String toString() {
		return operator;
	}
}

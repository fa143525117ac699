package com.garletia.mule.datamapper.ui.editor.lookup;

/**
 * A key of a lookup table and the script expression that gives its value when a field is
 * assigned from the lookup.
 */
public class LookupKeyAssignment {

	/**
	 * The key name is fixed at construction; only the expression can change later.
	 */
	private final String name;
	private String expression;

	public LookupKeyAssignment(String name, String expression) {
		this.name = name;
		this.expression = expression;
	}

	public String getName() {
		return name;
	}

	public String getExpression() {
		return expression;
	}

	public void setExpression(String expression) {
		this.expression = expression;
	}

	@Override
	public String toString() {
		// For key id and expression a + 1 this gives id=a + 1.
		return name + "=" + expression;
	}
}

package com.garletia.mule.datamapper.ui.editor.association.script.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * The parser the CTL and MEL completion reads scripts with: words, calls with their arguments,
 * string literals and operators, tolerant of the unfinished text being typed.
 */
public class ScriptExpressionParserTest {

	private final ScriptExpressionParser parser = new ScriptExpressionParser();

	@Test
	public void splitsAssignmentIntoWordsAndOperator() {
		// Dots are not kept; each word is its own child, and "=" becomes an OperatorExpression.
		List<IExpression> children = parser.parseExpressions("output.name = input.first").getChildren();
		assertEquals("output", ((BasicExpression) children.get(0)).getName());
		assertEquals("name", ((BasicExpression) children.get(1)).getName());
		assertEquals("=", ((OperatorExpression) children.get(2)).getOperator());
		assertEquals("input", ((BasicExpression) children.get(3)).getName());
		assertEquals("first", ((BasicExpression) children.get(4)).getName());
	}

	@Test
	public void callKeepsItsArgumentsAndIsLeftOpenWhileTyping() {
		// The final call is left unclosed; a call's arguments are in getInnerElements, and a
		// string literal's name is its text without quotes.
		List<IExpression> children = parser.parseExpressions("lookup('rates').get(input.co").getChildren();
		MethodCallExpression lookup = (MethodCallExpression) children.get(0);
		assertEquals("lookup", lookup.getName());
		assertTrue(lookup.isClosed());
		assertEquals("rates", ((StringLiteralExpression) lookup.getInnerElements().get(0)).getName());

		MethodCallExpression get = (MethodCallExpression) children.get(1);
		assertEquals("get", get.getName());
		assertFalse(get.isClosed());
		assertEquals("input", ((BasicExpression) get.getInnerElements().get(0)).getName());
	}

	@Test
	public void commentIsSkipped() {
		// A line comment runs to the newline, so its unbalanced "(" opens no call.
		List<IExpression> children = parser.parseExpressions("// note (x\ntotal").getChildren();
		assertEquals("total", ((BasicExpression) children.get(0)).getName());
	}
}

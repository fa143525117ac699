/*
 * Splits a script into a tree of expression nodes in one left-to-right pass over its characters.
 * Names become BasicExpression, quoted text StringLiteralExpression, and operator characters
 * OperatorExpression. A name directly followed by '(' becomes a MethodCallExpression whose
 * arguments are its children. A character stack tracks open quotes and parentheses, a container
 * list tracks which call receives new nodes, and text from // to the line end is skipped.
 */
package com.garletia.mule.datamapper.ui.editor.association.script.parser;

import java.util.LinkedList;
import java.util.Stack;

import org.aldetec.util.string.StringUtils;

public class ScriptExpressionParser {

	/**
	 * For lookup(tbl).x the root gets a closed MethodCallExpression lookup holding BasicExpression
	 * tbl, then BasicExpression x; the '.' only ends the pending name and adds no node.
	 */
	public ScriptExpression parseExpressions(String expression) {
		ScriptExpression result = new ScriptExpression();
		StringBuilder currentWord = new StringBuilder();
		// Node whose text is still gathering in currentWord; it is added to its container only
		// once that text ends.
		IExpressionNameAware currentExpression = null;
		Stack<Character> elements = new Stack<Character>();
		LinkedList<IExpressionContainerAware> expressionContainers = new LinkedList<IExpressionContainerAware>();
		expressionContainers.add(result);
		
		boolean comment = false;
		
		for(int i = 0; i < expression.length(); i++) {
			char currentChar = expression.charAt(i);
			switch(currentChar) {
				case '(' : 
						if(comment)
							continue;
						if(currentExpression instanceof StringLiteralExpression) {
							currentWord.append(currentChar);
						} else {							
							// Grouping parentheses are tracked as '[' so their ")" leaves method calls open.
							elements.push(currentWord.length() > 0 ? currentChar : '[');
							if(currentWord.length() > 0 ) {
								// Any BasicExpression holding this word is dropped when
								// currentExpression is reset below, because the word becomes the
								// call's name.
								MethodCallExpression methodCall =  new MethodCallExpression(currentWord.toString().trim());
								expressionContainers.getLast().addChild(methodCall);
								expressionContainers.add(methodCall);
								currentWord = new StringBuilder();
							}
							currentExpression = null;
						}
						break;
				case '\'': 
				case '\"':
					if(comment)
						continue;
					// The backslash was already appended by the default case, so an escaped quote
					// keeps both characters.
					if(i > 0 && expression.charAt(i-1) == '\\') {
						currentWord.append(currentChar);
						continue;
					}
					// Only the same quote kind on top of the stack closes the literal; the other
					// kind inside a literal is plain text.
					if(!elements.isEmpty() && elements.peek().equals(Character.valueOf(currentChar))) {
						currentExpression.setName(currentWord.toString());
						currentWord = new StringBuilder();
						expressionContainers.getLast().addChild(currentExpression);
						currentExpression = null;
						elements.pop();
					} else if(currentExpression instanceof StringLiteralExpression) {
						currentWord.append(currentChar);
					} else {
						currentExpression = new StringLiteralExpression();
						elements.push(currentChar);
					}
					break;
				case '.': 
					if(comment)
						continue;
					if(currentExpression instanceof StringLiteralExpression) {
						currentWord.append(currentChar);
					} else {							
						if(currentExpression != null && currentWord.length() > 0 ) {
							//skip to the next token
							setExpressionValue(currentWord, currentExpression);
							expressionContainers.getLast().addChild(currentExpression);
							currentWord = new StringBuilder();							
							currentExpression = null;
						}
					}
					break;
				case '\n' : 
					if(comment) {
						//end of the comment
						comment = false;			
						continue;
					}
				// Outside a literal, spaces and line ends are dropped without ending the current
				// word.
				case ' ' :
					if(!comment && currentExpression instanceof StringLiteralExpression) {						
						currentWord.append(currentChar);
					}
					break;
				case ')' : 
					if(comment)
						continue;
					if(currentExpression instanceof StringLiteralExpression) {
						currentWord.append(currentChar);
					} else {							
						if(elements.isEmpty() || (!elements.peek().equals(Character.valueOf('(')) && !elements.peek().equals(Character.valueOf('[')))) {
							//unbalanced parens
							currentWord.append(currentChar);						
						} else {
							// Unlike the '.' and operator cases, the name here is set without
							// StringUtils.trim.
							if(currentExpression != null) {
								currentExpression.setName(currentWord.toString());
								expressionContainers.getLast().addChild(currentExpression);
								currentWord = new StringBuilder();							
								currentExpression = null;								
							}
							// Only call parentheses pop the container and mark the call closed; a
							// call whose ')' never arrives stays open.
							if(elements.peek().equals(Character.valueOf('(')) && expressionContainers.getLast() instanceof MethodCallExpression) {
								MethodCallExpression methodCall =  (MethodCallExpression) expressionContainers.removeLast();
								methodCall.setClosed(true);
							}
							elements.pop();
						}
					}
					break;
				case '/':
					// Inside a literal, or for a lone '/', control falls through, so the slash is
					// handled as an operator or as literal text.
					if(!(currentExpression instanceof StringLiteralExpression) && i < expression.length() - 1 && expression.charAt(i + 1) == '/') {
						//beginning of the comment
						comment = true;
						continue;
					}
				case '+' :
				case '-' :
				case ',' :
				case '=' :
				case ':' :
				case ';' :
				case '{' :
				case '*' :
				case '?' :
				case '%' :
					if(comment)
						continue;
					if(currentExpression instanceof StringLiteralExpression) {
						currentWord.append(currentChar);
					} else {							
						if(currentExpression != null &&  currentWord.length() > 0) {
							//create new expression
							setExpressionValue(currentWord, currentExpression);
							expressionContainers.getLast().addChild(currentExpression);
							currentWord = new StringBuilder();
							currentExpression = null;
						}							
						// The operator is added even when no name precedes it, e.g. a+-b gives a,
						// +, -, b.
						expressionContainers.getLast().addChild(new OperatorExpression(String.valueOf(currentChar)));
					}
					break;
				default:
					if(comment)
						continue;
					if(currentExpression == null) {
						currentExpression = new BasicExpression();
					} 
					currentWord.append(currentChar);
			}
		}		
		// An unterminated literal or a trailing name is still emitted with the text gathered so
		// far.
		if(currentWord.length() > 0 ) {
			if(currentExpression == null) {
				currentExpression = new BasicExpression();
				expressionContainers.getLast().addChild(currentExpression);
			}
			currentExpression.setName(currentWord.toString());
		}
		if(currentExpression != null) {
			expressionContainers.getLast().addChild(currentExpression);
		}
		return result;
	}

	private void setExpressionValue(StringBuilder currentWord,
			IExpressionNameAware currentExpression) {
		// The name comes from the buffered word after StringUtils.trim.
		currentExpression.setName(StringUtils.trim(currentWord).toString());
	}
}

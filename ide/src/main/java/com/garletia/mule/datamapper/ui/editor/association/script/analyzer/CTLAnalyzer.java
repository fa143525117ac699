/*
 * Produces completion proposals for a script by parsing it and walking its top-level expressions.
 * As it walks, it moves a current FieldResolver along the chain of names and calls typed so far.
 * The walk starts at a CTLRootFieldResolver: each name or closed call asks the current resolver
 * for the next one, and an operator resets to the root. Whatever resolver is current when the walk
 * ends supplies the fields and functions offered. Both resolver fields are shared state rebuilt at
 * the start of each analyze call, so one instance should not analyze two scripts at once.
 */
package com.garletia.mule.datamapper.ui.editor.association.script.analyzer;

import com.garletia.mule.datamapper.ui.editor.association.script.FieldDefinition;
import com.garletia.mule.datamapper.ui.editor.association.script.FunctionDefinition;
import com.garletia.mule.datamapper.ui.editor.association.script.parser.BasicExpression;
import com.garletia.mule.datamapper.ui.editor.association.script.parser.ExpressionVisitor;
import com.garletia.mule.datamapper.ui.editor.association.script.parser.IExpression;
import com.garletia.mule.datamapper.ui.editor.association.script.parser.MethodCallExpression;
import com.garletia.mule.datamapper.ui.editor.association.script.parser.OperatorExpression;
import com.garletia.mule.datamapper.ui.editor.association.script.parser.ScriptExpression;
import com.garletia.mule.datamapper.ui.editor.association.script.parser.ScriptExpressionParser;
import com.garletia.mule.datamapper.ui.editor.association.script.parser.StringLiteralExpression;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class CTLAnalyzer implements ScriptAnalyzer  {

	private IMetadataAssociation mapping;
	private IDataMapperFlow flow;
	private FieldResolver fieldResolver;
	/**
	 * Root resolver for the current analysis; setFieldResolver falls back to it whenever a step
	 * resolves to null.
	 */
	private CTLRootFieldResolver defaultFieldResolver; 

	public CTLAnalyzer(IMetadataAssociation mapping, IDataMapperFlow flow){
		this.mapping = mapping;
		this.flow = flow;
	}
	
	public List<ScriptCompletion> analyze(String script) {
		List<ScriptCompletion> result = new ArrayList<ScriptCompletion>();
		ScriptExpressionParser expressionParser = new ScriptExpressionParser();
		final ScriptExpression parseExpressions = expressionParser.parseExpressions(script);
		
		LinkedList<IExpression> children = parseExpressions.getChildren();
		// Recreated on each call so the root reflects the current mapping and flow. It must be set
		// before setFieldResolver runs, since the fallback reads it.
		defaultFieldResolver = new CTLRootFieldResolver(mapping, flow);
		setFieldResolver(defaultFieldResolver);
		for (IExpression expression : children) {
			expression.visit(new ExpressionVisitor() {
				
				public void visitStringLiteral(StringLiteralExpression expression) {
				}
				
				public void visitScriptExpression(ScriptExpression expression) {
				}
				
				// An operator starts a new operand, so navigation restarts from the root: after
				// "$in.0.a + " the proposals are the root entries again.
				public void visitOperatorExpression(OperatorExpression expression) {
					setFieldResolver(defaultFieldResolver);
				}
				
				public void visitMethodCall(MethodCallExpression expression) {
					// An unclosed call means the cursor is inside its argument list, so its
					// arguments are walked with this same visitor and the last of them decides the
					// resolver. A closed call moves to the resolver for its return value instead.
					if(!expression.isClosed()){
						List<IExpression> innerElements = expression.getInnerElements();
						for (IExpression expression2 : innerElements) {
							expression2.visit(this);
						}
					}else{
						String name2 = expression.getName();
						setFieldResolver(getFieldResolver().getFunctionResolver(name2, expression));
					}
					
				}
				
				// If "$in" and "0" arrive as two basic expressions, the resolver moves from root
				// to CTLPortResolver to CTLMetadataFieldResolver, whose fields are then offered.
				// An unknown name falls back to the root.
				public void visitBasicExpression(BasicExpression expression) {
					String value = expression.getName();
					setFieldResolver(getFieldResolver().getFieldResolver(value));
				}
			});
		}
		
		//create completions for the last one
		for (FieldDefinition fieldDefinition : getFieldResolver().getFields()) {
			// Fields are added before functions; a field's name is the inserted text and its label
			// the displayed text.
			result.add(new ScriptCompletion(fieldDefinition.getName(), fieldDefinition.getLabel(), fieldDefinition.getDescription(), ScriptCompletionType.Field));
		}
		for (FunctionDefinition functionDefinition : getFieldResolver().getFunctions()) {
			// Functions use the short signature as inserted text and the full signature as
			// displayed text.
			result.add(new ScriptCompletion(functionDefinition.getSignature(), functionDefinition.getFullSignature(), functionDefinition.getDescription(), ScriptCompletionType.Function));
		}
		
		return result;
	}

	public FieldResolver getFieldResolver() {
		return fieldResolver;
	}

	public void setFieldResolver(FieldResolver fieldResolver) {
		// Null means the step could not be resolved; substituting the root keeps getFieldResolver
		// non-null, so the chained calls in the visitor never dereference null.
		this.fieldResolver = fieldResolver==null?defaultFieldResolver:fieldResolver;
	}
}

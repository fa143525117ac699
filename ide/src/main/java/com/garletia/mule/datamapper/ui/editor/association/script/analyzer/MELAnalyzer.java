/*
 * Computes completion suggestions for a partly typed MEL script. It parses the script and walks
 * the top-level expressions, each one moving the current FieldResolver. Every walk starts from a
 * fresh root resolver built from the mapping and flow. Bare names and closed calls step into
 * narrower resolvers, string literals switch to String, and operators return to the root. The
 * fields and functions of whichever resolver is current at the end become the returned
 * completions.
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

/**
 * Class that parses a MEL at runtime. It discovers what is being written and discovers what Functions/Fields should appear.
 * 
 */
public class MELAnalyzer implements ScriptAnalyzer {

    /**
     * Mapping and flow are kept so that each analyze call can build a new root resolver from them.
     */
    private IMetadataAssociation mapping;
    private IDataMapperFlow flow;
    /**
     * Current resolver of the walk; null until the first analyze call.
     */
    private FieldResolver fieldResolver;
    /**
     * Root resolver, rebuilt on every analyze call, and the fallback whenever a step yields null.
     */
    private MELRootFieldResolver defaultFieldResolver;

    public MELAnalyzer(IMetadataAssociation mapping, IDataMapperFlow flow) {
        this.mapping = mapping;
        this.flow = flow;
    }

    public List<ScriptCompletion> analyze(String script) {
        List<ScriptCompletion> result = new ArrayList<ScriptCompletion>();
        ScriptExpressionParser parser = new ScriptExpressionParser();
        ScriptExpression parseExpressions = parser.parseExpressions(script);
        LinkedList<IExpression> children = parseExpressions.getChildren();
        // This must be assigned before setFieldResolver runs, because a null argument is replaced
        // by this field.
        defaultFieldResolver = new MELRootFieldResolver(mapping, flow);
        setFieldResolver(defaultFieldResolver);
        for (IExpression expression : children) {
            expression.visit(new ExpressionVisitor() {

                // After a string literal the completions become the members of String.
                public void visitStringLiteral(StringLiteralExpression expression) {
                    setFieldResolver(new ClassFieldResolver(String.class));
                }

                public void visitScriptExpression(ScriptExpression expression) {
                }

                public void visitOperatorExpression(OperatorExpression expression) {
                    setFieldResolver(defaultFieldResolver);
                }

                // An unclosed call means the text still ends inside its arguments, so the inner
                // elements are visited with this same visitor and the last one decides the
                // resolver. A closed call moves to the resolver for what the named function
                // returns.
                public void visitMethodCall(MethodCallExpression expression) {
                    if (expression.isClosed()) {
                        setFieldResolver(getFieldResolver().getFunctionResolver(expression.getName(), expression));
                    } else {

                        List<IExpression> innerElements = expression.getInnerElements();
                        for (IExpression child : innerElements) {
                            child.visit(this);
                        }

                    }
                }

                // For basic expressions a then b, the resolver becomes root.getFieldResolver(a),
                // then that resolver's getFieldResolver(b); a null at either step restarts at the
                // root.
                public void visitBasicExpression(BasicExpression expression) {
                    String value = expression.getName();
                    setFieldResolver(getFieldResolver().getFieldResolver(value));
                }
            });
        }
        // Fields are added before functions.
        for (FieldDefinition fieldDefinition : getFieldResolver().getFields()) {
            result.add(new ScriptCompletion(fieldDefinition.getName(), fieldDefinition.getLabel(), fieldDefinition
                    .getDescription(), ScriptCompletionType.Field));
        }
        for (FunctionDefinition functionDefinition : getFieldResolver().getFunctions()) {
            result.add(new ScriptCompletion(functionDefinition.getSignature(), functionDefinition.getFullSignature(),
                    functionDefinition.getDescription(), ScriptCompletionType.Function));
        }
        return result;
    }

    public FieldResolver getFieldResolver() {
        return fieldResolver;
    }

    public void setFieldResolver(FieldResolver fieldResolver) {
        this.fieldResolver = (fieldResolver == null) ? defaultFieldResolver : fieldResolver;
    }

}

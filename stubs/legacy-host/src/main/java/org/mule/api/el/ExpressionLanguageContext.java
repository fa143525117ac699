// Stand-in for the older-generation host's org.mule.api.el.ExpressionLanguageContext: called members only.
package org.mule.api.el;

/** The variables and functions an expression sees. */
public interface ExpressionLanguageContext {
    <T> T getVariable(String name);
    void declareFunction(String name, ExpressionLanguageFunction function);
}

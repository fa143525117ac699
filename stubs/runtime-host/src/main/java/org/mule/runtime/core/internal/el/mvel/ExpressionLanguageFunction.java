// Stand-in for the runtime host's ExpressionLanguageFunction.
package org.mule.runtime.core.internal.el.mvel;

@FunctionalInterface
public interface ExpressionLanguageFunction { Object call(Object[] params, ExpressionLanguageContext context); }

// Stand-in for the runtime host's ExpressionLanguageExtension.
package org.mule.runtime.core.internal.el.mvel;

public interface ExpressionLanguageExtension { void configureContext(ExpressionLanguageContext context); }

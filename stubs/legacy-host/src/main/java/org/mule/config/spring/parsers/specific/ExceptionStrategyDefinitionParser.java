// Stand-in for the older-generation host's org.mule.config.spring.parsers.specific.ExceptionStrategyDefinitionParser: called members only.
package org.mule.config.spring.parsers.specific;

import org.mule.config.spring.parsers.generic.ChildDefinitionParser;

/** An exception strategy element: the bean is set on the enclosing flow's exceptionListener property. */
public class ExceptionStrategyDefinitionParser extends ChildDefinitionParser {
    public ExceptionStrategyDefinitionParser(Class<?> beanClass) { super("exceptionListener", beanClass); }
}

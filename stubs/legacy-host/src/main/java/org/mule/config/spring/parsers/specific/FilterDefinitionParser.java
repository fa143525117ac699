// Stand-in for the older-generation host's org.mule.config.spring.parsers.specific.FilterDefinitionParser: called members only.
package org.mule.config.spring.parsers.specific;

import org.mule.config.spring.parsers.generic.ChildDefinitionParser;

/** A filter element: the bean is set on the enclosing element's filter property. */
public class FilterDefinitionParser extends ChildDefinitionParser {
    public FilterDefinitionParser(Class<?> beanClass) { super("filter", beanClass); }
}

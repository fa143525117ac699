// Stand-in for the older-generation host's org.mule.config.spring.parsers.specific.MessageProcessorDefinitionParser: called members only.
package org.mule.config.spring.parsers.specific;

import org.mule.config.spring.parsers.generic.ChildDefinitionParser;

/** A message processor element: the bean is set on the enclosing flow's messageProcessor property. */
public class MessageProcessorDefinitionParser extends ChildDefinitionParser {
    public MessageProcessorDefinitionParser(Class<?> beanClass) { super("messageProcessor", beanClass); }
}

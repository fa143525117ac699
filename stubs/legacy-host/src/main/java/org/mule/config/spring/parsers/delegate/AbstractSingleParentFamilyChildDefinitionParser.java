// Stand-in for the older-generation host's org.mule.config.spring.parsers.delegate.AbstractSingleParentFamilyChildDefinitionParser: called members only.
package org.mule.config.spring.parsers.delegate;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.mule.config.spring.parsers.MuleDefinitionParserConfiguration;
import org.mule.config.spring.parsers.collection.ChildSingletonMapDefinitionParser;
import org.mule.config.spring.parsers.generic.TextDefinitionParser;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/** One parent parser and its children on the same element: the children's values feed the parent's bean. */
public abstract class AbstractSingleParentFamilyChildDefinitionParser implements BeanDefinitionParser {
    private final List<BeanDefinitionParser> delegates = new ArrayList<>();
    private final List<BeanDefinitionParser> childDelegates = new ArrayList<>();
    private boolean returnFirstResult = true;

    protected void setReturnFirstResult(boolean returnFirstResult) { this.returnFirstResult = returnFirstResult; }

    protected MuleDefinitionParserConfiguration addDelegate(ChildSingletonMapDefinitionParser delegate) {
        delegates.add(delegate);
        return delegate;
    }

    protected void addChildDelegate(BeanDefinitionParser delegate) { childDelegates.add(delegate); }

    public BeanDefinition parse(Element element, ParserContext parserContext) {
        Map<String, Object> childValues = new HashMap<>();
        for (BeanDefinitionParser child : childDelegates) {
            if (child instanceof TextDefinitionParser) {
                TextDefinitionParser text = (TextDefinitionParser) child;
                childValues.put(text.getSetterMethod(), text.getText(element));
            }
        }
        BeanDefinition first = null;
        for (BeanDefinitionParser delegate : delegates) {
            BeanDefinition result = delegate instanceof ChildSingletonMapDefinitionParser
                ? ((ChildSingletonMapDefinitionParser) delegate).parse(element, parserContext, childValues)
                : delegate.parse(element, parserContext);
            if (first == null) first = result;
        }
        return returnFirstResult ? first : null;
    }
}

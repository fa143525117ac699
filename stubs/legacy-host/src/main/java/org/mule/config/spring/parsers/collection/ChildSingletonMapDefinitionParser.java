// Stand-in for the older-generation host's org.mule.config.spring.parsers.collection.ChildSingletonMapDefinitionParser: called members only.
package org.mule.config.spring.parsers.collection;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.mule.config.spring.parsers.MuleDefinitionParserConfiguration;
import org.mule.config.spring.parsers.PreProcessor;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * Makes a one-entry map from the element ("key" and "value", from attributes or from the values the family's child
 * parsers give) and puts it into the enclosing bean's map property (merged when that property is a collection).
 */
public class ChildSingletonMapDefinitionParser implements BeanDefinitionParser, MuleDefinitionParserConfiguration {
    private final String setterMethod;
    private final List<PreProcessor> preProcessors = new ArrayList<>();
    private final Set<String> collections = new HashSet<>();
    private final Set<String> ignored = new HashSet<>();
    private final Set<String> notIgnored = new HashSet<>();
    private boolean ignoredDefault;

    public ChildSingletonMapDefinitionParser(String setterMethod) { this.setterMethod = setterMethod; }

    public MuleDefinitionParserConfiguration registerPreProcessor(PreProcessor preProcessor) { preProcessors.add(preProcessor); return this; }
    public MuleDefinitionParserConfiguration addCollection(String propertyName) { collections.add(propertyName); return this; }
    public MuleDefinitionParserConfiguration setIgnoredDefault(boolean ignoreAll) { ignoredDefault = ignoreAll; return this; }
    public MuleDefinitionParserConfiguration removeIgnored(String name) { ignored.remove(name); notIgnored.add(name); return this; }
    public MuleDefinitionParserConfiguration addIgnored(String name) { ignored.add(name); notIgnored.remove(name); return this; }

    private boolean isIgnored(String name) { return ignoredDefault ? !notIgnored.contains(name) : ignored.contains(name); }

    public BeanDefinition parse(Element element, ParserContext parserContext) {
        return parse(element, parserContext, new HashMap<String, Object>());
    }

    @SuppressWarnings("unchecked")
    public BeanDefinition parse(Element element, ParserContext parserContext, Map<String, Object> childValues) {
        for (PreProcessor p : preProcessors) p.preProcess(element);
        Map<String, Object> values = new HashMap<>();
        for (String name : new String[] {"key", "value"}) {
            if (!isIgnored(name) && element.hasAttribute(name)) values.put(name, element.getAttribute(name));
        }
        values.putAll(childValues);
        BeanDefinition parent = parserContext.getContainingBeanDefinition();
        if (parent != null) {
            Object current = parent.getPropertyValues().get(setterMethod);
            Map<Object, Object> map = collections.contains(setterMethod) && current instanceof Map ? (Map<Object, Object>) current : new HashMap<>();
            map.put(values.get("key"), values.get("value"));
            parent.getPropertyValues().add(setterMethod, map);
        }
        return null;
    }
}

// Stand-in for the older-generation host's org.mule.config.spring.parsers.AbstractMuleBeanDefinitionParser: called members only.
package org.mule.config.spring.parsers;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.AbstractBeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

/** Makes a bean of the given class from an element: each attribute (not ignored) sets the property of its (aliased, camel-cased) name. */
public abstract class AbstractMuleBeanDefinitionParser implements MuleDefinitionParser {
    protected final Class<?> beanClass;
    private final Set<String> ignored = new HashSet<>();
    private final Map<String, String> aliases = new HashMap<>();
    protected AbstractMuleBeanDefinitionParser(Class<?> beanClass) {
        this.beanClass = beanClass;
        ignored.add("id"); ignored.add("name");
    }
    public MuleDefinitionParser addIgnored(String attributeName) { ignored.add(attributeName); return this; }
    public MuleDefinitionParser removeIgnored(String attributeName) { ignored.remove(attributeName); return this; }
    public MuleDefinitionParser addAlias(String alias, String propertyName) { aliases.put(alias, propertyName); return this; }
    protected AbstractBeanDefinition buildBean(Element element) {
        BeanDefinitionBuilder builder = BeanDefinitionBuilder.genericBeanDefinition(beanClass);
        NamedNodeMap attributes = element.getAttributes();
        for (int i = 0; i < attributes.getLength(); i++) {
            Attr a = (Attr) attributes.item(i);
            String name = a.getLocalName() != null ? a.getLocalName() : a.getName();
            if (ignored.contains(name) || name.startsWith("xmlns")) continue;
            builder.addPropertyValue(toProperty(aliases.getOrDefault(name, name)), a.getValue());
        }
        return builder.getBeanDefinition();
    }
    private static String toProperty(String attribute) {
        StringBuilder b = new StringBuilder();
        boolean up = false;
        for (char c : attribute.toCharArray()) {
            if (c == '-') { up = true; continue; }
            b.append(up ? Character.toUpperCase(c) : c);
            up = false;
        }
        return b.toString();
    }
    /** The element's name, else its id. */
    protected String getBeanName(Element element) {
        return element.hasAttribute("name") ? element.getAttribute("name") : element.getAttribute("id");
    }
    public abstract BeanDefinition parse(Element element, ParserContext parserContext);
}

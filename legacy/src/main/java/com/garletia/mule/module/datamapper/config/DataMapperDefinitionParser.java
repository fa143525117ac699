/*
 * Parses a datamapper transform element into a messageProcessor bean definition for
 * DataMapperMessageProcessor. After the generic child parsing, it adds two properties from the
 * XML. The input property comes from the input-ref attribute. The inputArguments map is built from
 * the input-argument elements nested under input-arguments.
 */
package com.garletia.mule.module.datamapper.config;

import com.garletia.mule.module.datamapper.processors.DataMapperMessageProcessor;

import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.mule.config.spring.parsers.generic.ChildDefinitionParser;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.ManagedMap;
import org.springframework.beans.factory.xml.ParserContext;
import org.springframework.util.xml.DomUtils;
import org.w3c.dom.Element;

public class DataMapperDefinitionParser extends ChildDefinitionParser
{
    public static final String INPUT_ARGUMENTS = "inputArguments";
    public static final String INPUT_ARGUMENTS_TAG_NAME = "input-arguments";
    public static final String INPUT_ARGUMENT_TAG_NAME = "input-argument";
    public static final String KEY_ATTRIBUTE = "key";
    public static final String INPUT_REF_ATTR_NAME = "input-ref";

    public DataMapperDefinitionParser() {
        super("messageProcessor", DataMapperMessageProcessor.class);
    }

    @Override
    protected void parseChild(Element element, ParserContext parserContext, BeanDefinitionBuilder builder)
    {
        super.parseChild(element, parserContext, builder);
        Element inputArgumentsListElement = DomUtils.getChildElementByTagName(element, INPUT_ARGUMENTS_TAG_NAME);

        // DOM getAttribute returns an empty string for an absent attribute, so the blank check is
        // what skips a missing or whitespace-only input-ref.
        if ( element.getAttribute(INPUT_REF_ATTR_NAME) != null && !StringUtils.isBlank(element.getAttribute(INPUT_REF_ATTR_NAME))){
            // A value starting with # passes through unchanged as an expression; any other value
            // is wrapped as a registry lookup, so input-ref="myBean" becomes #[registry:myBean].
            if (element.getAttribute(INPUT_REF_ATTR_NAME).startsWith("#"))
            {
                builder.addPropertyValue("input", element.getAttribute(INPUT_REF_ATTR_NAME));
            }
            else
            {
                builder.addPropertyValue("input","#[registry:"+element.getAttribute(INPUT_REF_ATTR_NAME)+"]");
            }

        }

        if (inputArgumentsListElement != null) {
            ManagedMap<String, String> inputArguments = new ManagedMap<String, String>();

            // Get all children elements of type <input-argument>
            List<Element> inputArgumentsMapChildren = DomUtils.getChildElementsByTagName(inputArgumentsListElement, INPUT_ARGUMENT_TAG_NAME);

            if (inputArgumentsMapChildren != null) {
                for (Element inputArgumentsChild : inputArgumentsMapChildren) {
                    // The element's text content is the value and its key attribute the name; an
                    // input-argument without a key attribute is stored under an empty-string key.
                    String valueObject = inputArgumentsChild.getTextContent();

                    String keyObject = inputArgumentsChild.getAttribute(KEY_ATTRIBUTE);

                    // Duplicate keys overwrite, so the last input-argument with a given key wins.
                    inputArguments.put(keyObject, valueObject);

                }
            }

            // Set only when an input-arguments element exists, and then as an empty map if it has
            // no input-argument children.
            builder.addPropertyValue(INPUT_ARGUMENTS, inputArguments);
        }
    }
}

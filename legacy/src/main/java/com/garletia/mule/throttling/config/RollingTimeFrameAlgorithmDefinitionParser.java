/*
 * Turns a rolling-time-frame algorithm element into a Spring bean definition for
 * RollingTimeFrameAlgorithmBuilder. The single limit is read straight from the element's
 * attributes, and the identifier is taken from the enclosing element's id.
 */
package com.garletia.mule.throttling.config;

import com.garletia.mule.throttling.builder.RollingTimeFrameAlgorithmBuilder;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

/**
 * This parser creates the RollingTimeFrameAlgorithm configuration object in the spring's registry from the Mule XML
 * configuration.
 *
 */
public class RollingTimeFrameAlgorithmDefinitionParser implements BeanDefinitionParser
{

    @SuppressWarnings("unchecked")
    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext)
    {
        BeanDefinitionBuilder beanDefinitionBuilder = BeanDefinitionBuilder.rootBeanDefinition(RollingTimeFrameAlgorithmBuilder.class);
        // The limit values are passed on as the raw attribute strings, so any conversion is left
        // to Spring when it fills in the builder's properties.
        beanDefinitionBuilder.addPropertyValue("maximumRequestsPerPeriod", element.getAttribute("maximumRequestsPerPeriod"));
        beanDefinitionBuilder.addPropertyValue("timePeriodMillis", element.getAttribute("timePeriodMillis"));
        // As in the fixed-time-frame parser, the parent element must carry an id attribute.
        beanDefinitionBuilder.addPropertyValue("algorithmUniqueIdentifier", element.getParentNode().getAttributes().getNamedItem("id").getNodeValue());
        return beanDefinitionBuilder.getBeanDefinition();
    }

}

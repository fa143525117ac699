/*
 * Turns a fixed-time-frame algorithm element of the Mule XML configuration into a Spring bean
 * definition for FixedTimeFrameAlgorithmBuilder. parse names the algorithm after the id attribute
 * of the enclosing element. It then passes the element itself to getRateLimits, which builds one
 * RateLimit per rate-limit child, in document order.
 */
package com.garletia.mule.throttling.config;

import com.garletia.mule.throttling.builder.FixedTimeFrameAlgorithmBuilder;
import com.garletia.mule.throttling.builder.RateLimit;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.BeanDefinitionParser;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * This parser creates the FixedTimeFrameAlgorithm configuration object in the spring's registry from the Mule XML
 * configuration.
 *
 */
public class FixedTimeFrameAlgorithmDefinitionParser implements BeanDefinitionParser
{

    @SuppressWarnings("unchecked")
    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext)
    {
        BeanDefinitionBuilder beanDefinitionBuilder = BeanDefinitionBuilder.rootBeanDefinition(FixedTimeFrameAlgorithmBuilder.class);
        // The identifier comes from the parent element, so the parent must carry an id attribute;
        // the element's own attributes are not read for it.
        beanDefinitionBuilder.addPropertyValue("algorithmUniqueIdentifier", element.getParentNode().getAttributes().getNamedItem("id").getNodeValue());
        beanDefinitionBuilder.addPropertyValue("rateLimits", getRateLimits(element));
        return beanDefinitionBuilder.getBeanDefinition();
    }

    private List<RateLimit> getRateLimits(Element element) {
        NodeList childNodes = element.getChildNodes();
        List<RateLimit> rateLimits = new ArrayList<RateLimit>();

        for (int i = 0; i < childNodes.getLength(); i++)
        {
            // Text, comment and other non-element child nodes are skipped, and child elements with
            // any other local name are ignored as well.
            if (childNodes.item(i) instanceof Element)
            {
                Element childElement = (Element) childNodes.item(i);
                if (childElement.getLocalName().equals("rate-limit"))
                {
                    RateLimit rateLimit = new RateLimit();
                    // Both attributes must hold decimal long values; otherwise Long.valueOf throws
                    // NumberFormatException and the whole parse fails.
                    rateLimit.setMaximumRequestsPerPeriod(Long.valueOf(childElement.getAttribute("maximumRequestsPerPeriod")));
                    rateLimit.setTimePeriodMillis(Long.valueOf(childElement.getAttribute("timePeriodMillis")));
                    rateLimits.add(rateLimit);
                }
            }
        }
        return rateLimits;
    }
    
}

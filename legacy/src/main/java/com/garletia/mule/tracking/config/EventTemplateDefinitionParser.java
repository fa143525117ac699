/*
 * Builds a top-level EventTemplate bean from a custom-event-template element, without mapping the
 * name attribute to a property.
 */
package com.garletia.mule.tracking.config;

import org.mule.config.spring.parsers.generic.MuleOrphanDefinitionParser;

public class EventTemplateDefinitionParser extends MuleOrphanDefinitionParser {

    public EventTemplateDefinitionParser() {
        super(EventTemplate.class, false);
        addIgnored("name");
    }
}

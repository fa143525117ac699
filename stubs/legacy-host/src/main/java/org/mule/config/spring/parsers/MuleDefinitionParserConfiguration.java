// Stand-in for the older-generation host's org.mule.config.spring.parsers.MuleDefinitionParserConfiguration: called members only.
package org.mule.config.spring.parsers;

public interface MuleDefinitionParserConfiguration {
    MuleDefinitionParserConfiguration registerPreProcessor(PreProcessor preProcessor);

    MuleDefinitionParserConfiguration addCollection(String propertyName);

    MuleDefinitionParserConfiguration setIgnoredDefault(boolean ignoreAll);

    MuleDefinitionParserConfiguration removeIgnored(String attributeName);

    MuleDefinitionParserConfiguration addIgnored(String attributeName);
}

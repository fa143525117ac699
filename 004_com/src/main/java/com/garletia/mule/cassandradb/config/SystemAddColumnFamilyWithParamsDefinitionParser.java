/*
 * Builds the prototype bean definition for SystemAddColumnFamilyWithParamsMessageProcessor from
 * its XML element, taking the column family settings as flat attributes rather than a definition
 * object. getBeanDefinitionBuilder turns a processor class that cannot load into a parsing error.
 * parse then reads the config reference, the scalar settings, a list of column metadata built as
 * ColumnDefExpressionHolder beans, and keyspace, username and password, before marking the
 * definition no-recurse and attaching it.
 */
package com.garletia.mule.cassandradb.config;

import com.garletia.mule.cassandradb.processors.SystemAddColumnFamilyWithParamsMessageProcessor;

import org.apache.cassandra.thrift.holders.ColumnDefExpressionHolder;
import org.mule.config.MuleManifest;
import org.mule.security.oauth.config.AbstractDevkitBasedDefinitionParser;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.parsing.BeanDefinitionParsingException;
import org.springframework.beans.factory.parsing.Location;
import org.springframework.beans.factory.parsing.Problem;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class SystemAddColumnFamilyWithParamsDefinitionParser extends AbstractDevkitBasedDefinitionParser {
    private static Logger logger = LoggerFactory.getLogger(SystemAddColumnFamilyWithParamsDefinitionParser.class);

    /**
     * The class literal forces the processor class to load. A NoClassDefFoundError is logged with
     * the product version and rethrown as a BeanDefinitionParsingException pointing at the
     * resource being parsed.
     */
    private BeanDefinitionBuilder getBeanDefinitionBuilder(ParserContext parserContext) {
        try {
            return BeanDefinitionBuilder.rootBeanDefinition(SystemAddColumnFamilyWithParamsMessageProcessor.class.getName());
        } catch (NoClassDefFoundError e) {
            // Stays empty if reading the version throws, so the message is still produced.
            String muleVersion = "";

            try {
                muleVersion = MuleManifest.getProductVersion();
            } catch (Exception e1) {
                logger.error("Problem while reading mule version");
            }

            logger.error("Cannot launch the mule app, the @Processor [system-add-column-family-with-params] within the connector [cassandradb] is not supported in mule " + muleVersion);
            throw new BeanDefinitionParsingException(new Problem("Cannot launch the mule app, the @Processor [system-add-column-family-with-params] within the connector [cassandradb] is not supported in mule " + muleVersion, new Location(parserContext.getReaderContext().getResource()), null, e));
        }
    }

    public BeanDefinition parse(Element element, ParserContext parserContext) {
        BeanDefinitionBuilder bean = getBeanDefinitionBuilder(parserContext);
        bean.addConstructorArgValue("systemAddColumnFamilyWithParams");
        // Prototype scope means a new processor instance for each request of this bean.
        bean.setScope("prototype");

        parseConfigRef(element, bean);

        // Unlike the from-object parsers, these settings use camel-case attribute names directly
        // on the operation element.
        parseProperty(bean, element, "columnFamilyName", "columnFamilyName");
        parseProperty(bean, element, "comparatorType", "comparatorType");
        parseProperty(bean, element, "keyValidationClass", "keyValidationClass");
        parseProperty(bean, element, "defaultValidationClass", "defaultValidationClass");
        
        // The property is columnMetadata, while the XML uses hyphenated column-metadata with
        // column-metadatum children, and each child becomes one ColumnDefExpressionHolder
        // definition.
        parseListAndSetProperty(element, bean, "columnMetadata", "column-metadata", "column-metadatum", new ParseDelegate<BeanDefinition>() {
            public BeanDefinition parse(Element element) {

                final BeanDefinitionBuilder bean = BeanDefinitionBuilder.rootBeanDefinition(ColumnDefExpressionHolder.class);
                // A "#" prefix keeps the value as an expression; any other value is wrapped, so
                // "col1" becomes "#[registry:col1]".
                if (hasAttribute(element, "name-ref")) {
                    if (element.getAttribute("name-ref").startsWith("#")) {
                        bean.addPropertyValue("name", element.getAttribute("name-ref"));
                    } else {
                        bean.addPropertyValue("name", "#[registry:" + element.getAttribute("name-ref") + "]");
                    }
                }

                parseProperty(bean, element, "validation_class", "validation_class");
                parseProperty(bean, element, "index_type", "index_type");
                parseProperty(bean, element, "index_name", "index_name");
                // Each index_option's text content is stored unchanged as a map value.
                parseMapAndSetProperty(element, bean, "index_options", "index_options", "index_option", new ParseDelegate<String>() {
                	public String parse(Element element) {
                		return element.getTextContent();
                	}
                });

                return bean.getBeanDefinition();
            }
        });



        // keyspace is read here as a plain attribute of the operation element, after the column
        // metadata.
        parseProperty(bean, element, "keyspace", "keyspace");
        parseProperty(bean, element, "username", "username");
        parseProperty(bean, element, "password", "password");

        BeanDefinition definition = bean.getBeanDefinition();
        // The no-recurse flag is applied before the definition is attached and returned.
        setNoRecurseOnDefinition(definition);
        attachProcessorDefinition(parserContext, definition);
        return definition;
    }
}

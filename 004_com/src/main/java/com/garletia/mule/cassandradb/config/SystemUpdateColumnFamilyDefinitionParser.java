/*
 * Turns a system-update-column-family XML element into a prototype-scoped Spring bean definition
 * for SystemUpdateColumnFamilyMessageProcessor. parse gets the root builder from
 * getBeanDefinitionBuilder and sets the config reference. It then takes the column family either
 * as an object reference or builds it inline as a CfDefExpressionHolder definition, whose
 * column_metadata list holds one ColumnDefExpressionHolder definition per column element. Username
 * and password are read last, and the completed definition goes through the inherited
 * setNoRecurseOnDefinition and attachProcessorDefinition before it is returned.
 */
package com.garletia.mule.cassandradb.config;

import com.garletia.mule.cassandradb.processors.SystemUpdateColumnFamilyMessageProcessor;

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
import org.springframework.util.xml.DomUtils;
import org.w3c.dom.Element;

public class SystemUpdateColumnFamilyDefinitionParser
    extends AbstractDevkitBasedDefinitionParser
{

    private static Logger logger = LoggerFactory.getLogger(SystemUpdateColumnFamilyDefinitionParser.class);

    /**
     * Builds the root definition by class name so that a missing processor class surfaces here.
     * The NoClassDefFoundError is logged and rethrown as a BeanDefinitionParsingException located
     * at the resource being read, with the original error kept as cause.
     */
    private BeanDefinitionBuilder getBeanDefinitionBuilder(ParserContext parserContext) {
        try {
            return BeanDefinitionBuilder.rootBeanDefinition(SystemUpdateColumnFamilyMessageProcessor.class.getName());
        } catch (NoClassDefFoundError noClassDefFoundError) {
            String muleVersion = "";
            // The version is only used in the message; if reading it throws, the failure is logged
            // and the parsing exception is still raised.
            try {
                muleVersion = MuleManifest.getProductVersion();
            } catch (Exception ex) {
                logger.error("Problem while reading mule version");
            }
            logger.error("Cannot launch the mule app, the @Processor [system-update-column-family] within the connector [cassandradb] is not supported in mule "+muleVersion);
            throw new BeanDefinitionParsingException(new Problem("Cannot launch the mule app, the @Processor [system-update-column-family] within the connector [cassandradb] is not supported in mule "+muleVersion, new Location(parserContext.getReaderContext().getResource()) ,null, noClassDefFoundError));
        }
    }

    /**
     * Every property is added before getBeanDefinition is called, because the built definition is
     * what gets registered and returned.
     */
    public BeanDefinition parse(Element element, ParserContext parserContext) {
        BeanDefinitionBuilder builder = getBeanDefinitionBuilder(parserContext);
        // Passed to the processor as its first constructor argument.
        builder.addConstructorArgValue("systemUpdateColumnFamily");
        // Prototype scope makes each resolution of this bean produce a new processor instance.
        builder.setScope("prototype");
        parseConfigRef(element, builder);
        // The inline column family is built only when parseObjectRef returns false and a
        // column-family child exists. With neither, the columnFamily property stays unset.
        if (!parseObjectRef(element, builder, "column-family", "columnFamily")) {
            BeanDefinitionBuilder columnFamilyBuilder = BeanDefinitionBuilder.rootBeanDefinition(org.apache.cassandra.thrift.holders.CfDefExpressionHolder.class.getName());
            Element columnFamilyChildElement = DomUtils.getChildElementByTagName(element, "column-family");
            if (columnFamilyChildElement!= null) {
                parseProperty(columnFamilyBuilder, columnFamilyChildElement, "keyspace", "keyspace");
                parseProperty(columnFamilyBuilder, columnFamilyChildElement, "name", "name");
                parseProperty(columnFamilyBuilder, columnFamilyChildElement, "column_type", "column_type");
                parseProperty(columnFamilyBuilder, columnFamilyChildElement, "comparator_type", "comparator_type");
                parseProperty(columnFamilyBuilder, columnFamilyChildElement, "subcomparator_type", "subcomparator_type");
                parseProperty(columnFamilyBuilder, columnFamilyChildElement, "comment", "comment");
                parseProperty(columnFamilyBuilder, columnFamilyChildElement, "row_cache_size", "row_cache_size");
                parseProperty(columnFamilyBuilder, columnFamilyChildElement, "key_cache_size", "key_cache_size");
                parseProperty(columnFamilyBuilder, columnFamilyChildElement, "read_repair_chance", "read_repair_chance");
                // Each column_metadatum child is turned by the delegate below into its own
                // ColumnDefExpressionHolder definition, collected into the column_metadata list.
                parseListAndSetProperty((Element) columnFamilyChildElement, columnFamilyBuilder, "column_metadata", "column_metadata", "column_metadatum", new ParseDelegate<BeanDefinition>() {


                    public BeanDefinition parse(Element element) {
                        // A new builder per column element keeps one column's settings from
                        // leaking into another; it shadows the outer processor builder.
                        BeanDefinitionBuilder builder = BeanDefinitionBuilder.rootBeanDefinition(org.apache.cassandra.thrift.holders.ColumnDefExpressionHolder.class);
                        // A name-ref starting with # is used verbatim as an expression; otherwise
                        // it is wrapped as a registry lookup, so "colName" becomes
                        // "#[registry:colName]". With no name-ref, no name is set.
                        if (hasAttribute(element, "name-ref")) {
                            if (element.getAttribute("name-ref").startsWith("#")) {
                                builder.addPropertyValue("name", element.getAttribute("name-ref"));
                            }else {
                                builder.addPropertyValue("name", "#[registry:"+ element.getAttribute("name-ref")+"]");
                            }
                        }
                        parseProperty(builder, element, "validation_class", "validation_class");
                        parseProperty(builder, element, "index_type", "index_type");
                        parseProperty(builder, element, "index_name", "index_name");
                        // Each index_option child becomes a map entry holding the element's text
                        // content as a plain string.
                        parseMapAndSetProperty((Element) element, builder, "index_options", "index_options", "index_option", new ParseDelegate<String>() {


                            public String parse(Element element) {
                                return element.getTextContent();
                            }

                        }
                        );
                        return builder.getBeanDefinition();
                    }

                }
                );
                parseProperty(columnFamilyBuilder, columnFamilyChildElement, "gc_grace_seconds", "gc_grace_seconds");
                parseProperty(columnFamilyBuilder, columnFamilyChildElement, "default_validation_class", "default_validation_class");
                parseProperty(columnFamilyBuilder, columnFamilyChildElement, "id", "id");
                parseProperty(columnFamilyBuilder, columnFamilyChildElement, "min_compaction_threshold", "min_compaction_threshold");
                parseProperty(columnFamilyBuilder, columnFamilyChildElement, "max_compaction_threshold", "max_compaction_threshold");
                parseProperty(columnFamilyBuilder, columnFamilyChildElement, "row_cache_save_period_in_seconds", "row_cache_save_period_in_seconds");
                parseProperty(columnFamilyBuilder, columnFamilyChildElement, "key_cache_save_period_in_seconds", "key_cache_save_period_in_seconds");
                parseProperty(columnFamilyBuilder, columnFamilyChildElement, "replicate_on_write", "replicate_on_write");
                parseProperty(columnFamilyBuilder, columnFamilyChildElement, "merge_shards_chance", "merge_shards_chance");
                parseProperty(columnFamilyBuilder, columnFamilyChildElement, "key_validation_class", "key_validation_class");
                parseProperty(columnFamilyBuilder, columnFamilyChildElement, "row_cache_provider", "row_cache_provider");
                // key_alias-ref is read from the column-family element and resolved like name-ref:
                // "myAlias" becomes "#[registry:myAlias]", and "#[payload]" is kept unchanged.
                if (hasAttribute(columnFamilyChildElement, "key_alias-ref")) {
                    if (columnFamilyChildElement.getAttribute("key_alias-ref").startsWith("#")) {
                        columnFamilyBuilder.addPropertyValue("key_alias", columnFamilyChildElement.getAttribute("key_alias-ref"));
                    }else {
                        columnFamilyBuilder.addPropertyValue("key_alias", "#[registry:"+ columnFamilyChildElement.getAttribute("key_alias-ref")+"]");
                    }
                }
                parseProperty(columnFamilyBuilder, columnFamilyChildElement, "compaction_strategy", "compaction_strategy");
                // Compaction strategy options and compression options below both map each child
                // element to its raw text content.
                parseMapAndSetProperty((Element) columnFamilyChildElement, columnFamilyBuilder, "compaction_strategy_options", "compaction_strategy_options", "compaction_strategy_option", new ParseDelegate<String>() {


                    public String parse(Element element) {
                        return element.getTextContent();
                    }

                }
                );
                parseProperty(columnFamilyBuilder, columnFamilyChildElement, "row_cache_keys_to_save", "row_cache_keys_to_save");
                parseMapAndSetProperty((Element) columnFamilyChildElement, columnFamilyBuilder, "compression_options", "compression_options", "compression_option", new ParseDelegate<String>() {


                    public String parse(Element element) {
                        return element.getTextContent();
                    }

                }
                );
                // Attached only after every property, list and map of the column family has been
                // set on its builder.
                builder.addPropertyValue("columnFamily", columnFamilyBuilder.getBeanDefinition());
            }
        }
        // Read from the processor element, not from the column-family child, so they apply
        // whichever branch was taken.
        parseProperty(builder, element, "username", "username");
        parseProperty(builder, element, "password", "password");
        BeanDefinition definition = builder.getBeanDefinition();
        // Receives the finished definition before attachProcessorDefinition; both act on the same
        // instance that parse returns.
        this.setNoRecurseOnDefinition(definition);
        attachProcessorDefinition(parserContext, definition);
        return definition;
    }

}

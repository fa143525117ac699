/*
 * Turns a system-update-keyspace XML element into a prototype-scoped bean definition for
 * SystemUpdateKeyspaceMessageProcessor. parse gets its builder from getBeanDefinitionBuilder,
 * which turns a missing processor class into a parse error. It then adds the config reference, the
 * keyspace definition and the credentials. The keyspace definition is either an object reference
 * or a nested keyspace-def element. A nested element is built as a tree of holder beans: one
 * keyspace holder with a list of column family holders, each with its own list of column holders.
 * The finished definition is attached to the parser context before it is returned.
 */
package com.garletia.mule.cassandradb.config;

import com.garletia.mule.cassandradb.processors.SystemUpdateKeyspaceMessageProcessor;

import org.apache.cassandra.thrift.holders.CfDefExpressionHolder;
import org.apache.cassandra.thrift.holders.ColumnDefExpressionHolder;
import org.apache.cassandra.thrift.holders.KsDefExpressionHolder;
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

public class SystemUpdateKeyspaceDefinitionParser extends
        AbstractDevkitBasedDefinitionParser {

    private static Logger logger = LoggerFactory.getLogger(SystemUpdateKeyspaceDefinitionParser.class);

    /**
     * The class literal is what can throw NoClassDefFoundError when the processor class cannot be
     * loaded in the running Mule, so the error is caught here and surfaced as a parsing problem
     * rather than a raw linkage error.
     */
    private BeanDefinitionBuilder getBeanDefinitionBuilder(ParserContext parserContext) {
        try {
            return BeanDefinitionBuilder
                    .rootBeanDefinition(SystemUpdateKeyspaceMessageProcessor.class.getName());
        } catch (NoClassDefFoundError ncdfe) {
            // Stays empty if the version cannot be read, so the message then ends in "mule " with
            // no version after it.
            String muleVersion = "";
            try {
                muleVersion = MuleManifest.getProductVersion();
            } catch (Exception e) {
                logger.error("Problem while reading mule version");
            }
            logger.error("Cannot launch the mule app, the @Processor [system-update-keyspace] within the connector [cassandradb] is not supported in mule " + muleVersion);
            // The problem is located at the resource being read, and the original linkage error is
            // kept as its cause.
            throw new BeanDefinitionParsingException(new Problem("Cannot launch the mule app, the @Processor [system-update-keyspace] within the connector [cassandradb] is not supported in mule " + muleVersion, new Location(parserContext.getReaderContext().getResource()), null, ncdfe));
        }
    }

    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext) {
        BeanDefinitionBuilder builder = getBeanDefinitionBuilder(parserContext);
        builder.addConstructorArgValue("systemUpdateKeyspace");
        // Prototype scope gives a new processor instance each time this definition is
        // instantiated.
        builder.setScope(BeanDefinition.SCOPE_PROTOTYPE);
        parseConfigRef(element, builder);
        // When keyspace-def is given as a reference, the nested element is not read; the holder
        // below is built only when parseObjectRef returns false.
        if (!parseObjectRef(element, builder,
                "keyspace-def", "keyspaceDef")) {
            BeanDefinitionBuilder keyspaceDefBuilder = BeanDefinitionBuilder.rootBeanDefinition(KsDefExpressionHolder.class.getName());
            Element keyspaceDefChildElement = DomUtils.getChildElementByTagName(element, "keyspace-def");
            // With neither a reference nor a keyspace-def child element, no keyspaceDef property
            // is set at all.
            if (keyspaceDefChildElement != null) {
      
                parseProperty(keyspaceDefBuilder, keyspaceDefChildElement, "name",
                        "name");
                parseProperty(keyspaceDefBuilder, keyspaceDefChildElement, "strategy_class",
                        "strategy_class");
                // Each strategy_option child becomes one map entry whose value is that element's
                // text content, kept as a plain String with no conversion.
                parseMapAndSetProperty(keyspaceDefChildElement, keyspaceDefBuilder, "strategy_options",
                        "strategy_options", "strategy_option",
                        new ParseDelegate<String>() {
                    @Override
                    public String parse(Element element) {
                        return element.getTextContent();
                    }
                });
                parseProperty(keyspaceDefBuilder, keyspaceDefChildElement, "replication_factor",
                        "replication_factor");
                // Each cf_def child becomes its own CfDefExpressionHolder bean definition, and the
                // list of those definitions is set as cf_defs.
                parseListAndSetProperty(keyspaceDefChildElement, keyspaceDefBuilder, "cf_defs",
                        "cf_defs", "cf_def",
                        new ParseDelegate<BeanDefinition>() {
                    @Override
                    public BeanDefinition parse(Element element) {
                        // This builder and element shadow the outer ones, so everything inside
                        // this delegate targets the column family holder, not the processor or the
                        // keyspace holder.
                        BeanDefinitionBuilder builder = BeanDefinitionBuilder
                                .rootBeanDefinition(CfDefExpressionHolder.class);

                        parseProperty(builder, element, "keyspace", "keyspace");
                        parseProperty(builder, element, "name", "name");
                        parseProperty(builder, element, "column_type", "column_type");
                        parseProperty(builder, element, "comparator_type", "comparator_type");
                        parseProperty(builder, element, "subcomparator_type", "subcomparator_type");
                        parseProperty(builder, element, "comment", "comment");
                        parseProperty(builder, element, "row_cache_size", "row_cache_size");
                        parseProperty(builder, element, "key_cache_size", "key_cache_size");
                        parseProperty(builder, element, "read_repair_chance", "read_repair_chance");
                        // Column metadata sit one level deeper: each column_metadatum child
                        // becomes a ColumnDefExpressionHolder definition in the column family's
                        // column_metadata list.
                        parseListAndSetProperty(element, builder, "column_metadata",
                                "column_metadata", "column_metadatum",
                                new ParseDelegate<BeanDefinition>() {
                            @Override
                            public BeanDefinition parse(Element element) {
                                BeanDefinitionBuilder builder = BeanDefinitionBuilder
                                        .rootBeanDefinition(ColumnDefExpressionHolder.class);

                                // The column name is read only from the name-ref attribute;
                                // without that attribute the column holder gets no name property.
                                if (hasAttribute(element,
                                        "name-ref")) {
                                    // A value starting with "#" is kept as an expression, e.g.
                                    // "#[payload]" is passed unchanged; any other value is treated
                                    // as a registry key, so "colName" becomes
                                    // "#[registry:colName]".
                                    if (element.getAttribute("name-ref").startsWith(
                                            "#")) {
                                        builder.addPropertyValue("name", element.getAttribute("name-ref"));
                                    } else {
                                        builder.addPropertyValue("name", "#[registry:"
                                                + element.getAttribute("name-ref")
                                                + "]");
                                    }
                                }
                                parseProperty(builder, element, "validation_class",
                                        "validation_class");
                                parseProperty(builder, element, "index_type", "index_type");
                                parseProperty(builder, element, "index_name", "index_name");
                                // Index options use the same text-content map rule as the strategy
                                // options.
                                parseMapAndSetProperty(element, builder, "index_options",
                                        "index_options", "index_option",
                                        new ParseDelegate<String>() {
                                    @Override
                                    public String parse(Element element) {
                                        return element.getTextContent();
                                    }
                                });
                                return builder.getBeanDefinition();
                            }
                        });
                        parseProperty(builder, element, "gc_grace_seconds",
                                "gc_grace_seconds");
                        parseProperty(builder, element, "default_validation_class",
                                "default_validation_class");
                        parseProperty(builder, element, "id", "id");
                        parseProperty(builder, element, "min_compaction_threshold",
                                "min_compaction_threshold");
                        parseProperty(builder, element, "max_compaction_threshold",
                                "max_compaction_threshold");
                        parseProperty(builder, element, "row_cache_save_period_in_seconds",
                                "row_cache_save_period_in_seconds");
                        parseProperty(builder, element, "key_cache_save_period_in_seconds",
                                "key_cache_save_period_in_seconds");
                        parseProperty(builder, element, "replicate_on_write",
                                "replicate_on_write");
                        parseProperty(builder, element, "merge_shards_chance",
                                "merge_shards_chance");
                        parseProperty(builder, element, "key_validation_class",
                                "key_validation_class");
                        parseProperty(builder, element, "row_cache_provider",
                                "row_cache_provider");
                        // key_alias follows the same rule as the column name: "#"-prefixed values
                        // stay as expressions, while a value such as "alias1" becomes
                        // "#[registry:alias1]".
                        if (hasAttribute(element, "key_alias-ref")) {
                            if (element.getAttribute("key_alias-ref").startsWith("#")) {
                                builder.addPropertyValue("key_alias", element.getAttribute("key_alias-ref"));
                            } else {
                                builder.addPropertyValue("key_alias", "#[registry:"
                                        + element.getAttribute("key_alias-ref") + "]");
                            }
                        }
                        parseProperty(builder, element, "compaction_strategy",
                                "compaction_strategy");
                        parseMapAndSetProperty(element, builder, "compaction_strategy_options",
                                "compaction_strategy_options", "compaction_strategy_option",
                                new ParseDelegate<String>() {
                            @Override
                            public String parse(Element element) {
                                return element.getTextContent();
                            }
                        });
                        parseProperty(builder, element, "row_cache_keys_to_save",
                                "row_cache_keys_to_save");
                        parseMapAndSetProperty(element, builder, "compression_options",
                                "compression_options", "compression_option",
                                new ParseDelegate<String>() {
                            @Override
                            public String parse(Element element) {
                                return element.getTextContent();
                            }
                        });
                        return builder.getBeanDefinition();
                    }
                });
                parseProperty(keyspaceDefBuilder, keyspaceDefChildElement, "durable_writes",
                        "durable_writes");
                
                // The keyspace holder is set on the processor builder only here, after all of its
                // fields, including the nested column family list, have been added.
                builder.addPropertyValue("keyspaceDef", keyspaceDefBuilder.getBeanDefinition());
            }
        }
        
        // Credentials are read from the outer element, whichever way the keyspace definition was
        // given.
        parseProperty(builder, element, "username", "username");
        parseProperty(builder, element, "password", "password");
        BeanDefinition beanDefinition = builder.getBeanDefinition();
        // The definition is fully built before it is handed to attachProcessorDefinition, so no
        // property is added after the parser context receives it.
        setNoRecurseOnDefinition(beanDefinition);
        attachProcessorDefinition(parserContext, beanDefinition);
        return beanDefinition;
    }

}

/*
 * Turns a system-add-keyspace-from-object XML element into a prototype-scoped Spring bean
 * definition for SystemAddKeyspaceFromObjectMessageProcessor. parse gets the root builder from
 * getBeanDefinitionBuilder, which turns a class-loading failure into a parsing error tied to the
 * config resource. It then fills in the config reference, the keyspace definition, the username
 * and the password. The keyspace definition is either taken as an object reference or built inline
 * as nested holder beans: a keyspace holder whose cf_defs list holds column-family holders, each
 * with a column_metadata list of column holders. The finished definition passes through the
 * inherited setNoRecurseOnDefinition and attachProcessorDefinition before it is returned.
 */
package com.garletia.mule.cassandradb.config;

import com.garletia.mule.cassandradb.processors.SystemAddKeyspaceFromObjectMessageProcessor;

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

public class SystemAddKeyspaceFromObjectDefinitionParser
    extends AbstractDevkitBasedDefinitionParser
{

    /**
     * Static and shared by every parser instance; it only reports the unsupported-processor
     * failure and a failed version lookup.
     */
    private static Logger logger = LoggerFactory.getLogger(SystemAddKeyspaceFromObjectDefinitionParser.class);

    /**
     * Creates the root builder from the processor's class name. If that class cannot be loaded at
     * runtime, the NoClassDefFoundError is logged and rethrown as a
     * BeanDefinitionParsingException. Its Problem records the resource being read and keeps the
     * original error as cause, so the app fails during configuration with a located message.
     */
    private BeanDefinitionBuilder getBeanDefinitionBuilder(ParserContext parserContext) {
        try {
            return BeanDefinitionBuilder.rootBeanDefinition(SystemAddKeyspaceFromObjectMessageProcessor.class.getName());
        } catch (NoClassDefFoundError noClassDefFoundError) {
            String muleVersion = "";
            // The version only adds detail to the message, so a failure to read it is logged and
            // swallowed and the parsing exception below is still thrown.
            try {
                muleVersion = MuleManifest.getProductVersion();
            } catch (Exception ex) {
                logger.error("Problem while reading mule version");
            }
            logger.error("Cannot launch the mule app, the @Processor [system-add-keyspace-from-object] within the connector [cassandradb] is not supported in mule "+muleVersion);
            throw new BeanDefinitionParsingException(new Problem("Cannot launch the mule app, the @Processor [system-add-keyspace-from-object] within the connector [cassandradb] is not supported in mule "+muleVersion, new Location(parserContext.getReaderContext().getResource()) ,null, noClassDefFoundError));
        }
    }

    /**
     * Steps run in a fixed order: the builder must exist before any property is added.
     * getBeanDefinition is called only after every property, including the nested keyspace
     * definition, has been set.
     */
    public BeanDefinition parse(Element element, ParserContext parserContext) {
        BeanDefinitionBuilder builder = getBeanDefinitionBuilder(parserContext);
        // The processor receives this operation name as its first constructor argument.
        builder.addConstructorArgValue("systemAddKeyspaceFromObject");
        // Prototype scope gives each resolution of this bean its own processor instance instead of
        // a shared singleton.
        builder.setScope("prototype");
        parseConfigRef(element, builder);
        // The keyspace definition is built inline from a keyspace-definition child only when
        // parseObjectRef returns false. If that child is also absent, no keyspaceDefinition
        // property is set at all.
        if (!parseObjectRef(element, builder, "keyspace-definition", "keyspaceDefinition")) {
            BeanDefinitionBuilder keyspaceDefinitionBuilder = BeanDefinitionBuilder.rootBeanDefinition(org.apache.cassandra.thrift.holders.KsDefExpressionHolder.class.getName());
            Element keyspaceDefinitionChildElement = DomUtils.getChildElementByTagName(element, "keyspace-definition");
            if (keyspaceDefinitionChildElement!= null) {
                parseProperty(keyspaceDefinitionBuilder, keyspaceDefinitionChildElement, "name", "name");
                parseProperty(keyspaceDefinitionBuilder, keyspaceDefinitionChildElement, "strategy_class", "strategy_class");
                // Each strategy_option child becomes one map entry whose value is the element's
                // raw text content, with no type conversion.
                parseMapAndSetProperty((Element) keyspaceDefinitionChildElement, keyspaceDefinitionBuilder, "strategy_options", "strategy_options", "strategy_option", new ParseDelegate<String>() {


                    public String parse(Element element) {
                        return element.getTextContent();
                    }

                }
                );
                parseProperty(keyspaceDefinitionBuilder, keyspaceDefinitionChildElement, "replication_factor", "replication_factor");
                // The delegate below turns each cf_def child into its own CfDefExpressionHolder
                // definition, and the resulting list is set as cf_defs on the keyspace holder.
                parseListAndSetProperty((Element) keyspaceDefinitionChildElement, keyspaceDefinitionBuilder, "cf_defs", "cf_defs", "cf_def", new ParseDelegate<BeanDefinition>() {


                    public BeanDefinition parse(Element element) {
                        // A fresh builder for each cf_def element keeps one column family's
                        // properties out of the next; this local shadows the outer processor
                        // builder.
                        BeanDefinitionBuilder builder = BeanDefinitionBuilder.rootBeanDefinition(org.apache.cassandra.thrift.holders.CfDefExpressionHolder.class);
                        parseProperty(builder, element, "keyspace", "keyspace");
                        parseProperty(builder, element, "name", "name");
                        parseProperty(builder, element, "column_type", "column_type");
                        parseProperty(builder, element, "comparator_type", "comparator_type");
                        parseProperty(builder, element, "subcomparator_type", "subcomparator_type");
                        parseProperty(builder, element, "comment", "comment");
                        parseProperty(builder, element, "row_cache_size", "row_cache_size");
                        parseProperty(builder, element, "key_cache_size", "key_cache_size");
                        parseProperty(builder, element, "read_repair_chance", "read_repair_chance");
                        // Column metadata nests one level deeper: each column_metadatum becomes a
                        // ColumnDefExpressionHolder definition in the column_metadata list.
                        parseListAndSetProperty((Element) element, builder, "column_metadata", "column_metadata", "column_metadatum", new ParseDelegate<BeanDefinition>() {


                            public BeanDefinition parse(Element element) {
                                BeanDefinitionBuilder builder = BeanDefinitionBuilder.rootBeanDefinition(org.apache.cassandra.thrift.holders.ColumnDefExpressionHolder.class);
                                // name-ref is stored as an expression. A value starting with # is
                                // kept as is, and anything else is wrapped as a registry lookup.
                                // For example, name-ref="colName" becomes "#[registry:colName]",
                                // while "#[payload]" passes through unchanged. Without the
                                // attribute, no name property is set.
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
                        parseProperty(builder, element, "gc_grace_seconds", "gc_grace_seconds");
                        parseProperty(builder, element, "default_validation_class", "default_validation_class");
                        parseProperty(builder, element, "id", "id");
                        parseProperty(builder, element, "min_compaction_threshold", "min_compaction_threshold");
                        parseProperty(builder, element, "max_compaction_threshold", "max_compaction_threshold");
                        parseProperty(builder, element, "row_cache_save_period_in_seconds", "row_cache_save_period_in_seconds");
                        parseProperty(builder, element, "key_cache_save_period_in_seconds", "key_cache_save_period_in_seconds");
                        parseProperty(builder, element, "replicate_on_write", "replicate_on_write");
                        parseProperty(builder, element, "merge_shards_chance", "merge_shards_chance");
                        parseProperty(builder, element, "key_validation_class", "key_validation_class");
                        parseProperty(builder, element, "row_cache_provider", "row_cache_provider");
                        // key_alias-ref follows the same rule as name-ref: "myAlias" yields
                        // "#[registry:myAlias]", and a value that already starts with # is used
                        // verbatim.
                        if (hasAttribute(element, "key_alias-ref")) {
                            if (element.getAttribute("key_alias-ref").startsWith("#")) {
                                builder.addPropertyValue("key_alias", element.getAttribute("key_alias-ref"));
                            }else {
                                builder.addPropertyValue("key_alias", "#[registry:"+ element.getAttribute("key_alias-ref")+"]");
                            }
                        }
                        parseProperty(builder, element, "compaction_strategy", "compaction_strategy");
                        parseMapAndSetProperty((Element) element, builder, "compaction_strategy_options", "compaction_strategy_options", "compaction_strategy_option", new ParseDelegate<String>() {


                            public String parse(Element element) {
                                return element.getTextContent();
                            }

                        }
                        );
                        parseProperty(builder, element, "row_cache_keys_to_save", "row_cache_keys_to_save");
                        parseMapAndSetProperty((Element) element, builder, "compression_options", "compression_options", "compression_option", new ParseDelegate<String>() {


                            public String parse(Element element) {
                                return element.getTextContent();
                            }

                        }
                        );
                        return builder.getBeanDefinition();
                    }

                }
                );
                parseProperty(keyspaceDefinitionBuilder, keyspaceDefinitionChildElement, "durable_writes", "durable_writes");
                // Set only inside the non-null branch, once every nested property, map and list is
                // in place.
                builder.addPropertyValue("keyspaceDefinition", keyspaceDefinitionBuilder.getBeanDefinition());
            }
        }
        // username and password are read from the processor element itself, whichever keyspace
        // branch was taken.
        parseProperty(builder, element, "username", "username");
        parseProperty(builder, element, "password", "password");
        BeanDefinition definition = builder.getBeanDefinition();
        // Called on the completed definition before attachProcessorDefinition; both receive the
        // same instance that parse returns.
        this.setNoRecurseOnDefinition(definition);
        attachProcessorDefinition(parserContext, definition);
        return definition;
    }

}

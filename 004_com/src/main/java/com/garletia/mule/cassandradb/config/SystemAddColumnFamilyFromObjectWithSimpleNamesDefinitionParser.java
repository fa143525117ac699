/*
 * Builds the prototype bean definition for
 * SystemAddColumnFamilyFromObjectWithSimpleNamesMessageProcessor from its Spring XML element. It
 * follows the same path as the plain from-object parser: getBeanDefinitionBuilder guards against a
 * processor class that cannot load, and parse wires the config reference, then either an object
 * reference or an inline cf-definition built as a CfDefExpressionHolder with
 * ColumnDefExpressionHolder column entries. Unlike that parser, it also gathers a list of column
 * name strings from a column-names element before username and password. The result is marked
 * no-recurse and attached through attachProcessorDefinition.
 */
package com.garletia.mule.cassandradb.config;

import com.garletia.mule.cassandradb.processors.SystemAddColumnFamilyFromObjectWithSimpleNamesMessageProcessor;

import org.apache.cassandra.thrift.holders.CfDefExpressionHolder;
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
import org.springframework.util.xml.DomUtils;
import org.w3c.dom.Element;

public class SystemAddColumnFamilyFromObjectWithSimpleNamesDefinitionParser extends AbstractDevkitBasedDefinitionParser {
    /**
     * Shared static logger, written to only when the processor class cannot be loaded.
     */
    private static Logger logger = LoggerFactory.getLogger(SystemAddColumnFamilyFromObjectWithSimpleNamesDefinitionParser.class);

    /**
     * Resolving the class literal can raise NoClassDefFoundError when the processor class is not
     * available to the running runtime. That error is turned into a BeanDefinitionParsingException
     * that carries the product version and the resource location.
     */
    private BeanDefinitionBuilder getBeanDefinitionBuilder(ParserContext parserContext) {
        try {
            return BeanDefinitionBuilder.rootBeanDefinition(SystemAddColumnFamilyFromObjectWithSimpleNamesMessageProcessor.class.getName());
        } catch (NoClassDefFoundError e) {
            // The version defaults to an empty string, so the error message can still be built
            // when MuleManifest cannot report a version.
            String muleVersion = "";

            try {
                muleVersion = MuleManifest.getProductVersion();
            } catch (Exception e1) {
                logger.error("Problem while reading mule version");
            }

            logger.error("Cannot launch the mule app, the @Processor [system-add-column-family-from-object-with-simple-names] within the connector [cassandradb] is not supported in mule " + muleVersion);
            // The original NoClassDefFoundError is passed as the Problem's root cause and is not
            // swallowed.
            throw new BeanDefinitionParsingException(new Problem("Cannot launch the mule app, the @Processor [system-add-column-family-from-object-with-simple-names] within the connector [cassandradb] is not supported in mule " + muleVersion, new Location(parserContext.getReaderContext().getResource()), null, e));
        }
    }

    public BeanDefinition parse(Element element, ParserContext parserContext) {
        BeanDefinitionBuilder bean = getBeanDefinitionBuilder(parserContext);
        bean.addConstructorArgValue("systemAddColumnFamilyFromObjectWithSimpleNames");
        // Prototype scope gives each request for this bean its own processor instance.
        bean.setScope("prototype");

        parseConfigRef(element, bean);

        // Inline parsing happens only when parseObjectRef returns false for cf-definition; a true
        // result skips the whole holder construction.
        if (!parseObjectRef(element, bean, "cf-definition", "cfDefinition")) {
            final BeanDefinitionBuilder cfDefinitionHolderBean = BeanDefinitionBuilder.rootBeanDefinition(CfDefExpressionHolder.class.getName());

            // When no cf-definition child exists, this is null and cfDefinition is never set.
            final Element cfDefinitionHolder = DomUtils.getChildElementByTagName(element, "cf-definition");

            if (cfDefinitionHolder != null) {
                // Attribute names and holder property names match exactly, keeping the
                // underscore-style names.
                parseProperty(cfDefinitionHolderBean, cfDefinitionHolder, "keyspace", "keyspace");
                parseProperty(cfDefinitionHolderBean, cfDefinitionHolder, "name", "name");
                parseProperty(cfDefinitionHolderBean, cfDefinitionHolder, "column_type", "column_type");
                parseProperty(cfDefinitionHolderBean, cfDefinitionHolder, "comparator_type", "comparator_type");
                parseProperty(cfDefinitionHolderBean, cfDefinitionHolder, "subcomparator_type", "subcomparator_type");
                parseProperty(cfDefinitionHolderBean, cfDefinitionHolder, "comment", "comment");
                parseProperty(cfDefinitionHolderBean, cfDefinitionHolder, "row_cache_size", "row_cache_size");
                parseProperty(cfDefinitionHolderBean, cfDefinitionHolder, "key_cache_size", "key_cache_size");
                parseProperty(cfDefinitionHolderBean, cfDefinitionHolder, "read_repair_chance", "read_repair_chance");
                
                // The delegate is called for each column_metadatum child and turns it into a
                // ColumnDefExpressionHolder definition; the resulting list is set as
                // column_metadata.
                parseListAndSetProperty(cfDefinitionHolder, cfDefinitionHolderBean, "column_metadata", "column_metadata", "column_metadatum", new ParseDelegate<BeanDefinition>() {
                    public BeanDefinition parse(Element element) {

                        final BeanDefinitionBuilder bean = BeanDefinitionBuilder.rootBeanDefinition(ColumnDefExpressionHolder.class);
                        // A name-ref beginning with "#" is used verbatim; otherwise it becomes a
                        // registry expression. For example, "userId" turns into
                        // "#[registry:userId]".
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
                        // Index options map each index_option element to its untrimmed text
                        // content.
                        parseMapAndSetProperty(element, bean, "index_options", "index_options", "index_option", new ParseDelegate<String>() {
                        	public String parse(Element element) {
                        		return element.getTextContent();
                        	}
                        });

                        return bean.getBeanDefinition();
                    }
                });
                parseProperty(cfDefinitionHolderBean, cfDefinitionHolder, "gc_grace_seconds", "gc_grace_seconds");
                parseProperty(cfDefinitionHolderBean, cfDefinitionHolder, "default_validation_class", "default_validation_class");
                parseProperty(cfDefinitionHolderBean, cfDefinitionHolder, "id", "id");
                parseProperty(cfDefinitionHolderBean, cfDefinitionHolder, "min_compaction_threshold", "min_compaction_threshold");
                parseProperty(cfDefinitionHolderBean, cfDefinitionHolder, "max_compaction_threshold", "max_compaction_threshold");
                parseProperty(cfDefinitionHolderBean, cfDefinitionHolder, "row_cache_save_period_in_seconds", "row_cache_save_period_in_seconds");
                parseProperty(cfDefinitionHolderBean, cfDefinitionHolder, "key_cache_save_period_in_seconds", "key_cache_save_period_in_seconds");
                parseProperty(cfDefinitionHolderBean, cfDefinitionHolder, "replicate_on_write", "replicate_on_write");
                parseProperty(cfDefinitionHolderBean, cfDefinitionHolder, "merge_shards_chance", "merge_shards_chance");
                parseProperty(cfDefinitionHolderBean, cfDefinitionHolder, "key_validation_class", "key_validation_class");
                parseProperty(cfDefinitionHolderBean, cfDefinitionHolder, "row_cache_provider", "row_cache_provider");
                
                // Same rule as name-ref: "#[payload.alias]" is stored as is, while "alias" is
                // stored as "#[registry:alias]". The property is skipped when the attribute is
                // absent.
                if (hasAttribute(cfDefinitionHolder, "key_alias-ref")) {
                    if (cfDefinitionHolder.getAttribute("key_alias-ref").startsWith("#")) {
                        cfDefinitionHolderBean.addPropertyValue("key_alias", cfDefinitionHolder.getAttribute("key_alias-ref"));
                    } else {
                        cfDefinitionHolderBean.addPropertyValue("key_alias", "#[registry:" + cfDefinitionHolder.getAttribute("key_alias-ref") + "]");
                    }
                }
                parseProperty(cfDefinitionHolderBean, cfDefinitionHolder, "compaction_strategy", "compaction_strategy");
                
                // Each compaction_strategy_option element's text becomes a string value in the
                // compaction_strategy_options map.
                parseMapAndSetProperty(cfDefinitionHolder, cfDefinitionHolderBean, "compaction_strategy_options", "compaction_strategy_options", "compaction_strategy_option", new ParseDelegate<String>() {
                	public String parse(Element element) {
                		return element.getTextContent();
                	}
                });
                parseProperty(cfDefinitionHolderBean, cfDefinitionHolder, "row_cache_keys_to_save", "row_cache_keys_to_save");
                
                // Compression options are gathered the same way, one text value per
                // compression_option element.
                parseMapAndSetProperty(cfDefinitionHolder, cfDefinitionHolderBean, "compression_options", "compression_options", "compression_option", new ParseDelegate<String>() {
                	public String parse(Element element) {
                		return element.getTextContent();
                	}
                });
                // The holder definition is nested as a property value of the processor bean and is
                // not registered separately.
                bean.addPropertyValue("cfDefinition", cfDefinitionHolderBean.getBeanDefinition());
            }
        }

        // This list is what sets this parser apart. The property is camel case (columnNames) while
        // the XML uses column-names with column-name children, and each child adds its text
        // content as one String, so two children "a" and "b" give a list of two names.
        parseListAndSetProperty(element, bean, "columnNames", "column-names", "column-name", new ParseDelegate<String>() {
        	public String parse(Element element) {
        		return element.getTextContent();
        	}
        });
        // username and password come from the operation element, outside the cf-definition
        // handling.
        parseProperty(bean, element, "username", "username");
        parseProperty(bean, element, "password", "password");

        BeanDefinition definition = bean.getBeanDefinition();
        // The definition is flagged no-recurse before attachProcessorDefinition receives it, and
        // the same object is returned.
        setNoRecurseOnDefinition(definition);
        attachProcessorDefinition(parserContext, definition);
        return definition;
    }
}

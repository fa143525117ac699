/*
 * Extends the standard JDBC namespace handler so that one XML namespace also accepts the EE
 * connector, six transformer elements and three elements that set executor and retry policy
 * factories. init runs the parent's registrations first and then adds its own on top.
 */
package com.garletia.mule.transport.jdbc.config;

import com.garletia.mule.transport.jdbc.EEJdbcConnector;
import com.garletia.mule.transport.jdbc.transformers.CSVToMapsTransformer;
import com.garletia.mule.transport.jdbc.transformers.LastRecordIDTransformer;
import com.garletia.mule.transport.jdbc.transformers.MapsToCSVTransformer;
import com.garletia.mule.transport.jdbc.transformers.MapsToXMLTransformer;
import com.garletia.mule.transport.jdbc.transformers.ResultSetToMapsTransformer;
import com.garletia.mule.transport.jdbc.transformers.XMLToMapsTransformer;

import org.mule.config.spring.parsers.ClassOrRefDefinitionParser;
import org.mule.config.spring.parsers.specific.MessageProcessorDefinitionParser;
import org.mule.transport.jdbc.config.JdbcNamespaceHandler;

public class EEJdbcNamespaceHandler extends JdbcNamespaceHandler {

    /**
     * Public attribute name, kept here and also wrapped in ADDRESS_ATTRIBUTES.
     */
    public static final String QUERY_KEY = "queryKey";

    /**
     * Holds QUERY_KEY as its only entry.
     */
    public static final String[] ADDRESS_ATTRIBUTES = new String[]{QUERY_KEY};

    /**
     * Each of these strings is both the XML element name and the property name given to its
     * ClassOrRefDefinitionParser. Renaming one changes the element and the property it sets
     * together.
     */
    private static final String SQL_COMMAND_EXECUTOR_FACTORY_PROPERTY = "sqlCommandExecutorFactory";
    private static final String ACK_SQL_COMMAND_EXECUTOR_FACTORY_PROPERTY = "ackSqlCommandExecutorFactory";
    private static final String SQL_COMMAND_RETRY_POLICY_FACTORY_PROPERTY = "sqlCommandRetryPolicyFactory";

    public EEJdbcNamespaceHandler() {
        super();
    }

    public void init() {
        super.init();

        // Binds the connector element of this namespace to EEJdbcConnector.
        this.registerConnectorDefinitionParser(EEJdbcConnector.class);

        // Each element name maps to a parser built for one transformer class, so that element
        // produces an instance of that class as a message processor.
        this.registerBeanDefinitionParser("maps-to-xml-transformer", new MessageProcessorDefinitionParser(MapsToXMLTransformer.class));
        this.registerBeanDefinitionParser("xml-to-maps-transformer", new MessageProcessorDefinitionParser(XMLToMapsTransformer.class));
        this.registerBeanDefinitionParser("last-record-map-lookup", new MessageProcessorDefinitionParser(LastRecordIDTransformer.class));
        this.registerBeanDefinitionParser("maps-to-csv-transformer", new MessageProcessorDefinitionParser(MapsToCSVTransformer.class));
        this.registerBeanDefinitionParser("csv-to-maps-transformer", new MessageProcessorDefinitionParser(CSVToMapsTransformer.class));
        this.registerBeanDefinitionParser("resultset-to-maps-transformer", new MessageProcessorDefinitionParser(ResultSetToMapsTransformer.class));

        // The three factory elements use one parser type, each built with its own property name.
        // The element then supplies a class or a reference for that property.
        this.registerBeanDefinitionParser(SQL_COMMAND_EXECUTOR_FACTORY_PROPERTY,
                                          new ClassOrRefDefinitionParser(SQL_COMMAND_EXECUTOR_FACTORY_PROPERTY));
        this.registerBeanDefinitionParser(ACK_SQL_COMMAND_EXECUTOR_FACTORY_PROPERTY,
                                          new ClassOrRefDefinitionParser(ACK_SQL_COMMAND_EXECUTOR_FACTORY_PROPERTY));
        this.registerBeanDefinitionParser(SQL_COMMAND_RETRY_POLICY_FACTORY_PROPERTY,
                                          new ClassOrRefDefinitionParser(SQL_COMMAND_RETRY_POLICY_FACTORY_PROPERTY));
    }

    /**
     * Supplies the text the parent handler reports as its deprecation warning.
     */
    protected String getDeprecationWarning() {
        return "JDBC EE transport is deprecated and will be removed in Mule 4.0. Use the DB module instead";
    }
}

package com.garletia.mule.transport.sap.jco3;

import com.google.common.base.Functions;
import com.google.common.base.Predicate;
import com.google.common.base.Predicates;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableSortedSet;
import com.google.common.collect.Ordering;
import com.garletia.mule.transport.sap.SapConnector;
import com.garletia.mule.transport.sap.SapConstants;
import com.sap.conn.jco.JCoException;

import java.util.Map;
import java.util.Properties;
import java.util.SortedSet;

import org.mule.api.endpoint.EndpointURI;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Factory for creating JCO client connections.
 */
public class SapJcoClientFactory extends SapJcoFactory {

    private static final Logger logger = LoggerFactory.getLogger(SapJcoClientFactory.class);

    /** Connection properties that are left out of the client key prefix. */
    public static final SortedSet<String> BLACK_LIST =
            ImmutableSortedSet.of("jco.client.user",
                                  "jco.client.passwd",
                                  "jco.client.lang",
                                  "jco.client.ashost",
                                  "jco.client.sysnr",
                                  "jco.client.client");

    /**
     * Excludes these keys from the key prefix, since the user, language, host, system number and
     * client are appended to the client key separately. Keys are lower-cased before lookup, so
     * "JCO.CLIENT.USER" also matches; null keys never match.
     */
    public static final Predicate<String> IN_BLACKLIST_PREDICATE = new Predicate<String>() {
        @Override
        public boolean apply(String input) {
            return (input != null) && BLACK_LIST.contains(input.toLowerCase());
        }
    };

    /**
     * Initializes an {@link SapJcoClient client connection} from a given {@link SapConnector configuration}. This method should be used
     * for the usage of an {@link SapConnector implicit client configuration}. No other properties should be used from
     * an {@link ImmutableEndpoint}.
     *
     * @param connector the SAP configuration with which the client is initialized
     * @return the initialized client connection
     */
    public static SapJcoClient create(SapConnector connector) throws Exception {
        Properties jcoClientConnectionProperties = createConnectionProperties(connector);

        // This key has the form "user@ashost:sysnr:client". Any missing property appears as "null"
        // in it.
        String clientName = jcoClientConnectionProperties.getProperty("jco.client.user") + "@"
                            + jcoClientConnectionProperties.getProperty("jco.client.ashost") + ":"
                            + jcoClientConnectionProperties.getProperty("jco.client.sysnr") + ":"
                            + jcoClientConnectionProperties.getProperty("jco.client.client");
        // Make the destination name distinct per connector
        String destinationName = clientName + "-" + connector.getName();
        
        // The destination name is cut to at most 128 characters. Two long names that differ only
        // after character 128 end up with the same destination name.
        if (destinationName.length() > 128)
        	destinationName = destinationName.substring(0, 128);

        // JCo tracing is set up from the same properties before the client is initialised.
        initialiseJcoTrace(jcoClientConnectionProperties);

        SapJcoClient sapJcoClient = createSapJcoClient();
        sapJcoClient.doInitialise(destinationName, jcoClientConnectionProperties);
        sapJcoClient.setKey(clientName);
        // The template cache setting is taken from the connector of this factory call.
        sapJcoClient.setDisableFunctionTemplateCache(connector.isDisableFunctionTemplateCache());
        
        return sapJcoClient;
    }
    
    
    public static SapJcoClient createSapJcoClient() {
        return new SapJcoDefaultConnectionClient();
    }
    
    /**
     * Passing all overrides as null makes every value resolve from the endpoint and its connector.
     */
    public static SapJcoClient create(ImmutableEndpoint endpoint) throws Exception {

        //Fill with null (no overrides)
        return create(endpoint, null, null, null, null, null, null, null);
    }

    /**
     * Creates a {@link SapJcoClient client connection} from a given {@link ImmutableEndpoint endpoint}. Every client
     * connection should be uniquely identified for a set of connection properties. This allows the {@link SapJcoClient
     * client} to be safely reused and thereby improving performance. If this is done, both the connection and the destination
     * data providers should be able to return the same set of connection parameters and ID for the client when queried. For
     * more information about how the JCO middleware infrastructure resolves connection parameters, please refer to the
     * official SAP documentation. Current implementation uses this kind of notation to identify clients:
     * <pre>
     *     clientKeyPrefix->jcoUser:jcoLang:jcoAsHost:jcoSysnr:jcoClient:jcoClientExtendedProperties
     * </pre>
     * This will ensure client connections created with different configurations are properly identified and resolved.
     *
     * @param endpoint the Mule endpoint from which the configuration properties of the connection should be read
     * @param jcoUser SAP user performing the interaction; can be null for resolving from endpoint.
     * @param jcoPassword SAP password for the specified user; can be null for resolving from endpoint.
     * @param jcoLang SAP language code (e.g. EN for English, ES for spanish, etc...); can be null for resolving from endpoint.
     * @param jcoAsHost SAP application server hostname; can be null for resolving from endpoint.
     * @param jcoSysnr SAP system number; can be null for resolving from endpoint.
     * @param jcoClient SAP client number; can be null for resolving from endpoint.
     * @param jcoClientExtendedProperties extended properties for the jco client; can be null for resolving from
     * endpoint.
     * @return the client connection for the specified endpoint
     */
    public static SapJcoClient create(ImmutableEndpoint endpoint,
                                      String jcoUser, String jcoPassword, String jcoLang,
                                      String jcoAsHost, String jcoSysnr, String jcoClient,
                                      Map<String, String> jcoClientExtendedProperties)
            throws JCoException {
        Properties jcoClientConnectionProperties = createConnectionProperties(endpoint, jcoUser, jcoPassword, jcoLang,
                                                                              jcoAsHost, jcoSysnr, jcoClient,
                                                                              jcoClientExtendedProperties);

        // The client key identifies the client by its connection settings, so clients created with
        // the same configuration share a key.
        final String clientKey = getClientKey(jcoClientConnectionProperties, jcoUser, jcoLang, jcoAsHost, jcoSysnr,
                                              jcoClient, jcoClientExtendedProperties);

        String destinationName = buildClientName(endpoint, jcoClientConnectionProperties, clientKey);

        initialiseJcoTrace(jcoClientConnectionProperties);

        SapJcoClient sapJcoClient = createSapJcoClient();
        sapJcoClient.doInitialise(destinationName, jcoClientConnectionProperties);
        sapJcoClient.setKey(clientKey);
        // The endpoint's connector must be a SapConnector, or this cast throws ClassCastException.
        sapJcoClient.setDisableFunctionTemplateCache(((SapConnector) endpoint.getConnector()).isDisableFunctionTemplateCache());
        
        return sapJcoClient;
    }

    public static String getJcoAsHost(Properties jcoClientConnectionProperties) {
        return jcoClientConnectionProperties.getProperty("jco.client.ashost");
    }

    public static String getJcoSysnr(Properties jcoClientConnectionProperties) {
        return jcoClientConnectionProperties.getProperty("jco.client.sysnr");
    }

    public static String getJcoClient(Properties jcoClientConnectionProperties) {
        return jcoClientConnectionProperties.getProperty("jco.client.client");
    }

    public static String getJcoLang(Properties jcoClientConnectionProperties) {
        return jcoClientConnectionProperties.getProperty("jco.client.lang");
    }

    public static String getJcoUser(Properties jcoClientConnectionProperties) {
        return jcoClientConnectionProperties.getProperty("jco.client.user");
    }

    public static String getJcoPassword(Properties jcoClientConnectionProperties) {
        return jcoClientConnectionProperties.getProperty("jco.client.passwd");
    }

    /**
     * Joins the parts into "prefix->user:lang:ashost:sysnr:client:extended". Nulls show up as
     * "null", and the map is rendered with its own toString, so two maps with equal entries in a
     * different iteration order can give different keys.
     */
    public static String getClientKey(final String clientKeyPrefix,
                                      final String jcoUser,
                                      final String jcoLang,
                                      final String jcoAsHost,
                                      final String jcoSysnr,
                                      final String jcoClient,
                                      final Map<String, String> jcoClientExtendedProperties) {
        return clientKeyPrefix + "->" + jcoUser + ":" + jcoLang + ":" + jcoAsHost + ":" + jcoSysnr + ":"
                + jcoClient + ":" + jcoClientExtendedProperties;
    }

    /**
     * For each identity field, a non-blank override wins and otherwise the value in the merged
     * properties is used. The key therefore matches what the connection will actually use.
     */
    private static String getClientKey(final Properties jcoClientConnectionProperties,
                                       final String jcoUser,
                                       final String jcoLang,
                                       final String jcoAsHost,
                                       final String jcoSysnr,
                                       final String jcoClient,
                                       final Map<String, String> jcoClientExtendedProperties) {
        final String user = StringUtils.isNotBlank(jcoUser) ? jcoUser : jcoClientConnectionProperties.getProperty("jco.client.user");
        final String lang = StringUtils.isNotBlank(jcoLang) ? jcoLang : jcoClientConnectionProperties.getProperty("jco.client.lang");
        final String asHost = StringUtils.isNotBlank(jcoAsHost) ? jcoAsHost : jcoClientConnectionProperties.getProperty("jco.client.ashost");
        final String sysnr = StringUtils.isNotBlank(jcoSysnr) ? jcoSysnr : jcoClientConnectionProperties.getProperty("jco.client.sysnr");
        final String client = StringUtils.isNotBlank(jcoClient) ? jcoClient : jcoClientConnectionProperties.getProperty("jco.client.client");

        return getClientKey(getClientKeyPrefix(jcoClientConnectionProperties), user, lang, asHost, sysnr,
                                  client, jcoClientExtendedProperties);
    }

    /**
     * Builds ":key=value:key=value:" from every property not in BLACK_LIST, sorted by natural key
     * order, so the same settings always give the same prefix whatever the insertion order. For
     * example, {jco.client.trace=1, jco.destination.peak_limit=10} gives
     * ":jco.client.trace=1:jco.destination.peak_limit=10:". The password is left out of the
     * prefix. With no remaining keys the result is just ":".
     */
    public static String getClientKeyPrefix(final Properties jcoClientConnectionProperties) {
        //Get keys and sort them
        SortedSet<String> orderedKeys = FluentIterable.from(jcoClientConnectionProperties.keySet())
                                                      .transform(Functions.toStringFunction())
                                                      .filter(Predicates.not(IN_BLACKLIST_PREDICATE))
                                                      .toSortedSet(Ordering.natural());

        //build ordered values
        StringBuilder clientKeyPrefix = new StringBuilder(":");
        for (String key : orderedKeys) {
            clientKeyPrefix.append(key).append("=").append(jcoClientConnectionProperties.getProperty(key)).append(":");
        }
        return clientKeyPrefix.toString();
    }

    public static Properties createConnectionProperties(ImmutableEndpoint endpoint) {
        return createConnectionProperties(endpoint, null, null, null, null, null, null, null);
    }

    public static Properties createConnectionProperties(SapConnector connector) {
        Properties clientProperties = new Properties();

        // Defaults come first so that connector values can replace them.
        addOrReplaceDefaultProperties(clientProperties);
        addOrReplaceConnectorProperties(clientProperties, connector);

        logger.debug("JCO client connection properties for SAP connector [{}]: {}", 
        			connector.getName(), maskPassword(clientProperties));

        return clientProperties;
    }
    
    public static Properties createConnectionProperties(ImmutableEndpoint endpoint,
                                                        String jcoUser, String jcoPassword, String jcoLang,
                                                        String jcoAsHost, String jcoSysnr, String jcoClient,
                                                        Map<String, String> jcoClientExtendedProperties) {
        Properties clientProperties = new Properties();

        // Later steps overwrite earlier ones. The order is defaults, then connector, then endpoint
        // address and URI parameters, then endpoint properties and extended overrides, then the
        // explicit arguments. Reordering these calls changes which source wins.
        addOrReplaceDefaultProperties(clientProperties);
        // The endpoint's connector must be a SapConnector; any other connector makes this cast
        // throw ClassCastException.
        addOrReplaceConnectorProperties(clientProperties, (SapConnector) endpoint.getConnector());
        addOrReplaceAddressProperties(clientProperties, endpoint);
        addOrReplaceEndpointProperties(clientProperties, endpoint, jcoClientExtendedProperties);
        addOrReplaceUserPasswordProperties(clientProperties, jcoUser, jcoPassword, jcoLang, jcoAsHost, jcoSysnr,
                                           jcoClient);

        logger.debug("JCO client connection properties for [{}]: {}", endpoint.getName(), maskPassword(clientProperties));

        return clientProperties;
    }

    // Copy of the properties with the password hidden, for logging
    private static Properties maskPassword(Properties clientProperties) {
        // A copy is used so the masked value never reaches the properties used for the connection.
        Properties masked = new Properties();
        masked.putAll(clientProperties);
        if (masked.containsKey("jco.client.passwd")) {
            masked.setProperty("jco.client.passwd", "****");
        }
        return masked;
    }

    private static void addOrReplaceUserPasswordProperties(final Properties clientProperties,
                                                           final String jcoUser,
                                                           final String jcoPassword,
                                                           final String jcoLang,
                                                           final String jcoAsHost,
                                                           final String jcoSysnr,
                                                           final String jcoClient) {
        // Only non-blank arguments replace values; null or blank arguments leave the resolved
        // values in place. These are applied last, so they take precedence over every other
        // source.
        if (StringUtils.isNotBlank(jcoUser)) {
            clientProperties.setProperty("jco.client.user", jcoUser);
        }
        if (StringUtils.isNotBlank(jcoPassword)) {
            clientProperties.setProperty("jco.client.passwd", jcoPassword);
        }
        if (StringUtils.isNotBlank(jcoLang)) {
            clientProperties.setProperty("jco.client.lang", jcoLang);
        }
        if (StringUtils.isNotBlank(jcoAsHost)) {
            clientProperties.setProperty("jco.client.ashost", jcoAsHost);
        }
        if (StringUtils.isNotBlank(jcoSysnr)) {
            clientProperties.setProperty("jco.client.sysnr", jcoSysnr);
        }
        if (StringUtils.isNotBlank(jcoClient)) {
            clientProperties.setProperty("jco.client.client", jcoClient);
        }
    }

    private static void addOrReplaceDefaultProperties(Properties clientProperties) {
        addObjectPropertyAsString(clientProperties, "jco.client.lang", SapConstants.getClientDefaultValue("jcoLang"));
        addObjectPropertyAsString(clientProperties, "jco.destination.pool_capacity", SapConstants.getClientDefaultValue("jcoPoolCapacity"));
        addObjectPropertyAsString(clientProperties, "jco.destination.peak_limit", SapConstants.getClientDefaultValue("jcoPeakLimit"));
        addObjectPropertyAsString(clientProperties, "jco.destination.expiration_time", SapConstants.getClientDefaultValue("jcoExpirationTime"));
    }

    private static void addOrReplaceAddressProperties(Properties clientProperties, ImmutableEndpoint endpoint) {
        EndpointURI endpointURI = endpoint.getEndpointURI();

        // Address values are taken only when the endpoint has a non-empty address. URI parameters
        // are skipped entirely when the parameter object is null.
        if (endpointURI != null && !isEmptyAddress(endpoint)) {
            addObjectPropertyAsString(clientProperties, "jco.client.ashost", endpointURI.getHost());
            addObjectPropertyAsString(clientProperties, "jco.client.user", endpointURI.getUser());
            addObjectPropertyAsString(clientProperties, "jco.client.passwd", endpointURI.getPassword());

            Properties params = endpointURI.getParams();
            if (params != null){
                addStringProperty(clientProperties, "jco.client.sysnr", params.getProperty("jcoSysnr"));
                addStringProperty(clientProperties, "jco.client.client", params.getProperty("jcoClient"));
                addStringProperty(clientProperties, "jco.client.lang", params.getProperty("jcoLang"));
                addObjectPropertyAsBooleanString(clientProperties, "jco.client.trace", params.getProperty("jcoTrace"));
                addStringProperty(clientProperties, "jco.destination.pool_capacity", params.getProperty("jcoPoolCapacity"));
                addStringProperty(clientProperties, "jco.destination.peak_limit", params.getProperty("jcoPeakLimit"));
                addStringProperty(clientProperties, "jco.destination.expiration_time", params.getProperty("jcoExpirationTime"));

                // Add all of these other parameters we may not be aware of
                for (String key : params.stringPropertyNames()) {
                    // Other URI parameters are copied through as raw properties, except keys
                    // already set and keys in MULE_SAP_PROPERTIES. This keeps Mule-only parameters
                    // out of the JCo configuration.
                    if (!clientProperties.containsKey(key) && !SapConstants.MULE_SAP_PROPERTIES.contains(key)) {
                        clientProperties.setProperty(key, params.getProperty(key));
                    }
                }
            }
        }
    }

    private static void addOrReplaceEndpointProperties(Properties clientProperties,
                                                       ImmutableEndpoint endpoint,
                                                       Map<String, String> jcoClientExtendedProperties) {
        // These are applied before the endpoint's own properties, so an endpoint property such as
        // jcoAsHost overrides an extended entry for the same JCo key.
        if (jcoClientExtendedProperties != null) {
            for (String key : jcoClientExtendedProperties.keySet()) {
                addObjectPropertyAsString(clientProperties, key, jcoClientExtendedProperties.get(key));

            }
        }
        addObjectPropertyAsString(clientProperties, "jco.client.ashost", endpoint.getProperty("jcoAsHost"));
        addObjectPropertyAsString(clientProperties, "jco.client.sysnr", endpoint.getProperty("jcoSysnr"));
        addObjectPropertyAsString(clientProperties, "jco.client.client", endpoint.getProperty("jcoClient"));
        addObjectPropertyAsString(clientProperties, "jco.client.user", endpoint.getProperty("jcoUser"));
        addObjectPropertyAsString(clientProperties, "jco.client.passwd", endpoint.getProperty("jcoPasswd"));
        addObjectPropertyAsString(clientProperties, "jco.client.lang", endpoint.getProperty("jcoLang"));
        addObjectPropertyAsString(clientProperties, "jco.destination.pool_capacity", endpoint.getProperty("jcoPoolCapacity"));
        addObjectPropertyAsString(clientProperties, "jco.destination.peak_limit", endpoint.getProperty("jcoPeakLimit"));
        addObjectPropertyAsString(clientProperties, "jco.destination.expiration_time", endpoint.getProperty("jcoExpirationTime"));
    }

    /**
     * Examines the {@link SapConnector configuration} and sets its properties in the {@link Properties clientProperties}.
     *
     * @param clientProperties the output parameter to which the properties should be set
     * @param sapConnector the configuration where the properties should be taken from
     */
    private static void addOrReplaceConnectorProperties(Properties clientProperties, SapConnector sapConnector) {
        // Extended properties are applied first, so the named connector settings below replace any
        // extended entry with the same key.
        if (sapConnector.getJcoClientExtendedProperties() != null) {
            for (String key : sapConnector.getJcoClientExtendedProperties().keySet()) {
                addStringProperty(clientProperties, key, sapConnector.getJcoClientExtendedProperties().get(key));
            }
        }

        addStringProperty(clientProperties, "jco.client.ashost", sapConnector.getJcoAsHost());
        addStringProperty(clientProperties, "jco.client.sysnr", sapConnector.getJcoSysnr());
        addStringProperty(clientProperties, "jco.client.client", sapConnector.getJcoClient());
        addStringProperty(clientProperties, "jco.client.user", sapConnector.getJcoUser());
        addStringProperty(clientProperties, "jco.client.passwd", sapConnector.getJcoPasswd());
        addStringProperty(clientProperties, "jco.client.lang", sapConnector.getJcoLang());
        addBooleanProperty(clientProperties, "jco.client.trace", sapConnector.isJcoTrace());
        addBooleanProperty(clientProperties, "jcoTraceToLog", sapConnector.isJcoTraceToLog());
        // A negative pool capacity, peak limit or expiration time counts as unset. It passes null,
        // so the default set earlier is kept.
        addStringProperty(clientProperties, "jco.destination.pool_capacity",
                          sapConnector.getJcoPoolCapacity() >= 0 ? String.valueOf(sapConnector.getJcoPoolCapacity()) : null);
        addStringProperty(clientProperties, "jco.destination.peak_limit",
                          sapConnector.getJcoPeakLimit() >= 0 ? String.valueOf(sapConnector.getJcoPeakLimit()) : null);
        addStringProperty(clientProperties, "jco.destination.expiration_time",
                          sapConnector.getJcoExpirationTime() >= 0 ? String.valueOf(sapConnector.getJcoExpirationTime())
                                                                   : null);
    }
}

/*
 * Mule transport connector for SAP: it holds the JCo connection settings configured on it, checks
 * the SAP entitlement and the runtime version at initialisation, and answers connection tests,
 * object searches and metadata requests. Outbound callers get clients through getSapJcoClient,
 * which keeps one SapJcoClient per key in a shared map and locks on that map. test, search and
 * getMetaData instead build a short-lived client from this connector's own settings and dispose it
 * in a finally block. Metadata comes from createMetadataEntity, which picks a function or IDoc XML
 * parser by SapType; getMetaData then wraps the result as XML or POJO metadata. doDispose disposes
 * the cached clients, empties the map and shuts down the JCo factory.
 */
package com.garletia.mule.transport.sap;

import com.google.common.collect.Lists;
import com.garletia.mule.transport.sap.boot.SapLicenseCheck;
import com.garletia.mule.transport.sap.i18n.SapMessages;
import com.garletia.mule.transport.sap.jco3.IDocId;
import com.garletia.mule.transport.sap.jco3.SapException;
import com.garletia.mule.transport.sap.jco3.SapJcoClient;
import com.garletia.mule.transport.sap.jco3.SapJcoClientFactory;
import com.garletia.mule.transport.sap.jco3.SapJcoFactory;
import com.garletia.mule.transport.sap.jco3.SapObjectDescriptor;
import com.garletia.mule.transport.sap.jco3.xml.MetaDataCustomEntity;
import com.garletia.mule.transport.sap.jco3.xml.MetaDataLevel;
import com.garletia.mule.transport.sap.jco3.xml.MetaDataScope;
import com.garletia.mule.transport.sap.jco3.xml.SapFunctionXmlParser;
import com.garletia.mule.transport.sap.jco3.xml.SapIDocXmlParser;
import com.garletia.mule.transport.sap.jco3.xml.SapJcoXmlParserFactory;
import com.garletia.mule.transport.sap.jco3.xml.SapXmlParserException;
import com.garletia.mule.transport.sap.sdl.SystemLandscapeDirectoryConfiguration;
import com.garletia.mule.transport.sap.sdl.SystemLandscapeDirectoryManager;
import com.garletia.mule.transport.sap.util.MetaDataUtils;
import com.garletia.mule.transport.sap.util.SapFunctionHelper;
import com.garletia.licm.LicenseKeyException;
import com.sap.conn.jco.JCoException;

import de.schlichtherle.license.LicenseContentException;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.mule.api.MuleContext;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.common.DefaultResult;
import org.mule.common.DefaultTestResult;
import org.mule.common.FailureType;
import org.mule.common.MuleVersion;
import org.mule.common.Result;
import org.mule.common.Result.Status;
import org.mule.common.TestResult;
import org.mule.common.Testable;
import org.mule.common.metadata.ConnectorMetaDataEnabled;
import org.mule.common.metadata.DefaultMetaData;
import org.mule.common.metadata.DefaultMetaDataKey;
import org.mule.common.metadata.DefaultXmlMetaDataModel;
import org.mule.common.metadata.MetaData;
import org.mule.common.metadata.MetaDataKey;
import org.mule.common.metadata.StringBasedSchemaProvider;
import org.mule.common.metadata.XmlMetaDataModel;
import org.mule.common.metadata.builder.DefaultMetaDataBuilder;
import org.mule.common.metadata.builder.DefaultXmlMetaDataBuilder;
import org.mule.common.metadata.builder.MetaDataBuilder;
import org.mule.config.MuleManifest;
import org.mule.module.reboot.EEMuleContainerBootstrap;
import org.mule.transport.AbstractConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SapConnector extends AbstractConnector implements Testable, ConnectorMetaDataEnabled, Searchable
{
    private static final Logger logger = LoggerFactory.getLogger(SapConnector.class);

    public static final String SAP = "sap";

    private String jcoClient;
    private String jcoUser;
    private String jcoPasswd;
    private String jcoLang;
    private String jcoAsHost;
    private String jcoSysnr;
    private boolean jcoTrace;
    private boolean jcoTraceToLog;
    /**
     * Both start at -1 rather than Java's default of 0, so a value that was never set stays apart
     * from an explicit zero; this class itself only stores and returns them.
     */
    private int jcoPoolCapacity = -1;
    private int jcoPeakLimit = -1;
    private long jcoExpirationTime;
    private boolean disableFunctionTemplateCache;

    /**
     * Extra JCo client properties, passed unchanged to SapJcoClientFactory.create; stays null
     * until the setter is called.
     */
    private Map<String, String> jcoClientExtendedProperties;
    private SystemLandscapeDirectoryConfiguration sldConfig;

    /**
     * Cached clients keyed by the key given to getSapJcoClient; getSapJcoClient and resetClients
     * synchronize on this map because HashMap is not thread-safe.
     */
    private final Map<String, SapJcoClient> clients = new HashMap<String, SapJcoClient>();
    /**
     * Written only by checkSapEntitlement, so it reads false until doInitialise has run.
     */
    private boolean sapLicensed;

    public SapConnector(MuleContext context)
    {
        super(context);
    }

    @Override
    public final void doInitialise() throws InitialisationException
    {
        // The entitlement is checked first, so an unlicensed installation fails initialisation
        // before the version check runs; SLD registration is optional, and its failure is only
        // logged, so initialisation still succeeds.
        checkSapEntitlement();
        checkMuleVersion();

        if (getSldConfig() != null)
        {
            try
            {
                new SystemLandscapeDirectoryManager().registerToSystemLandscapeDirectory(getSldConfig());
            }
            catch (SapException ex)
            {
                logger.error("Unable to register with SLD", ex);
            }
        }
    }

    private void checkMuleVersion() throws InitialisationException
    {
        // The version is read from the Mule manifest of the running runtime; a base version below
        // 3.5 aborts initialisation with an InitialisationException naming the found version.
        MuleVersion runtimeVersion = new MuleVersion(MuleManifest.getProductVersion());
        if (!runtimeVersion.atLeastBase("3.5"))
        {
            throw new InitialisationException(SapMessages.createStaticMessage(
                "This component requires Mule EE 3.6 or greater. Unsupported Mule version %s",
                new Object[] {runtimeVersion.toString()}),
                this);
        }
    }

    public boolean isCompatibleWithMetaDataScope()
    {
        // The manifest is read again on every call; this returns true only for runtime 3.7.3 or
        // later.
        final MuleVersion runtimeVersion = new MuleVersion(MuleManifest.getProductVersion());
        return runtimeVersion.atLeast("3.7.3");
    }

    private void checkSapEntitlement() throws InitialisationException
    {
        // On an evaluation runtime the license check is skipped entirely and the connector counts
        // as licensed.
        if (EEMuleContainerBootstrap.isEval())
        {
            logger.info("Mule EE evaluation version. Enabling MuleSoft Enterprise Java Connector for SAP usage.");
            this.sapLicensed = true;
        }
        else
        {
            try
            {
                SapLicenseCheck.checkSapEntitlement();
                logger.info("Found MuleSoft Enterprise "
                            + "Java Connector for SAP usage license entitlement.");
                this.sapLicensed = true;
            }
            catch (LicenseKeyException | LicenseContentException ex)
            {
                logger.warn("Invalid license for MuleSoft Enterprise "
                            + "Java Connector for SAP, please contact MuleSoft support@vendor.example");
                this.sapLicensed = false;
                throw new InitialisationException(ex, this);
            }
        }
    }

    @Override
    protected Object getReceiverKey(FlowConstruct flowConstruct, InboundEndpoint endpoint)
    {
        // Flow name and endpoint name are joined with "~", so same-named endpoints in different
        // flows get separate receivers; for example, flow "orders" with endpoint "in" gives
        // "orders~in".
        return flowConstruct.getName() + "~" + endpoint.getName();
    }

    @Override
    public void doConnect()
    {
        // no op
    }

    @Override
    public void doDisconnect()
    {
        // no op
    }

    @Override
    public void doStart()
    {
        // no op
    }

    @Override
    public void doStop()
    {
        // no op
    }

    @Override
    public void doDispose()
    {
        try
        {
            logger.debug("Disposing {} clients", clients.size());
            // Each cached client is disposed in turn; the finally block empties the map even if a
            // dispose call throws, and SapJcoFactory.shutdown is reached only when no dispose call
            // threw.
            for (String key : clients.keySet())
            {
                SapJcoClient client = clients.get(key);
                logger.debug("About to dispose client for key: {}", key);
                client.doDispose();
            }
        }
        finally
        {
            resetClients();
        }
        SapJcoFactory.shutdown();
    }

    private void resetClients()
    {
        synchronized (clients)
        {
            clients.clear();
        }
    }

    @Override
    public String getProtocol()
    {
        return SAP;
    }

    public Map<String, String> getJcoClientExtendedProperties()
    {
        return jcoClientExtendedProperties;
    }

    public void setJcoClientExtendedProperties(Map<String, String> jcoClientExtendedProperties)
    {
        this.jcoClientExtendedProperties = jcoClientExtendedProperties;
    }

    public String getJcoClient()
    {
        return jcoClient;
    }

    public void setJcoClient(String jcoClient)
    {
        this.jcoClient = jcoClient;
    }

    public String getJcoUser()
    {
        return jcoUser;
    }

    public void setJcoUser(String jcoUser)
    {
        this.jcoUser = jcoUser;
    }

    public String getJcoPasswd()
    {
        return jcoPasswd;
    }

    public void setJcoPasswd(String jcoPasswd)
    {
        this.jcoPasswd = jcoPasswd;
    }

    public String getJcoLang()
    {
        return jcoLang;
    }

    public void setJcoLang(String jcoLang)
    {
        this.jcoLang = jcoLang;
    }

    public String getJcoAsHost()
    {
        return jcoAsHost;
    }

    public void setJcoAsHost(String jcoAshost)
    {
        this.jcoAsHost = jcoAshost;
    }

    public String getJcoSysnr()
    {
        return jcoSysnr;
    }

    public void setJcoSysnr(String jcoSysnr)
    {
        this.jcoSysnr = jcoSysnr;
    }

    public boolean isJcoTrace()
    {
        return jcoTrace;
    }

    public void setJcoTrace(boolean jcoTrace)
    {
        this.jcoTrace = jcoTrace;
    }

    public long getJcoExpirationTime()
    {
        return jcoExpirationTime;
    }

    public void setJcoExpirationTime(long jcoExpirationTime)
    {
        this.jcoExpirationTime = jcoExpirationTime;
    }

    public int getJcoPoolCapacity()
    {
        return jcoPoolCapacity;
    }

    public void setJcoPoolCapacity(int jcoPoolCapacity)
    {
        this.jcoPoolCapacity = jcoPoolCapacity;
    }

    public int getJcoPeakLimit()
    {
        return jcoPeakLimit;
    }

    public void setJcoPeakLimit(int jcoPeakLimit)
    {
        this.jcoPeakLimit = jcoPeakLimit;
    }

    public boolean isJcoTraceToLog()
    {
        return this.jcoTraceToLog;
    }

    public void setJcoTraceToLog(boolean traceToLog)
    {
        this.jcoTraceToLog = traceToLog;
    }

    public SystemLandscapeDirectoryConfiguration getSldConfig()
    {
        return sldConfig;
    }

    public void setSldConfig(SystemLandscapeDirectoryConfiguration sldConfig)
    {
        this.sldConfig = sldConfig;
    }

    public boolean isSapLicensed()
    {
        return sapLicensed;
    }

    public boolean isDisableFunctionTemplateCache()
    {
        return disableFunctionTemplateCache;
    }

    public void setDisableFunctionTemplateCache(boolean disableFunctionTemplateCache)
    {
        this.disableFunctionTemplateCache = disableFunctionTemplateCache;
    }

    /**
     * Returns the cached client for key, or creates one with SapJcoClientFactory and caches it.
     * The endpoint, user, host and other settings are used only when the client is created, so a
     * cached client is returned unchanged as long as the password matches. A JCoException from
     * create propagates and caches nothing.
     */
    protected SapJcoClient getSapJcoClient(String key,
        ImmutableEndpoint endpoint,
        String jcoUser,
        String jcoPassword,
        String jcoLang,
        String jcoAsHost,
        String jcoSysnr,
        String jcoClient,
        Map<String, String> jcoClientExtendedProperties)
        throws JCoException
    {
        SapJcoClient client;
        synchronized (clients)
        {
            client = clients.get(key);
            if (client != null)
            {
                logger.debug("Found SAP JCo client for key {}", key);
                // On a password change the entry is removed, re-initialised with the new password
                // and put back. If doReInitialise throws, the entry stays removed, so the next
                // call for this key creates a fresh client.
                if (!client.isSamePassword(jcoPassword))
                {
                    logger.debug("Password changed for client for key: {}", key);
                    clients.remove(key);
                    client.doReInitialise(jcoPassword);
                    clients.put(key, client);
                    logger.debug("Reinitialized client for key: {}", key);
                }
            }
            else
            {
                logger.debug("Creating new SAP JCo client for key {}", key);
                client = SapJcoClientFactory.create(endpoint, jcoUser, jcoPassword, jcoLang, jcoAsHost,
                    jcoSysnr, jcoClient, jcoClientExtendedProperties);
                clients.put(key, client);
            }
        }
        return client;
    }

    /**
     * Maps an exception to the Mule FailureType reported by test, search and getMetaData: JCo
     * exceptions by error group, a SapException of type INVALID_SAP_OBJECT to
     * UNKNOWN_METADATA_KEY, and everything else to UNSPECIFIED.
     */
    private FailureType getFailureType(final Exception ex)
    {
        FailureType failureType = FailureType.UNSPECIFIED;
        if (ex instanceof JCoException)
        {
            JCoException sapEx = (JCoException) ex;
            // JCo error groups
            switch (sapEx.getGroup())
            {
                // Groups 101, 102 and 103 map to configuration, connection and credential
                // failures; any other group leaves UNSPECIFIED in place.
                case 101 :
                    failureType = FailureType.INVALID_CONFIGURATION;
                    break;

                case 102 :
                    failureType = FailureType.CONNECTION_FAILURE;
                    break;

                case 103 :
                    failureType = FailureType.INVALID_CREDENTIALS;
                    break;
                default :
                    break;
            }
        }
        else if (ex instanceof SapException
                 && ((SapException) ex).type() == SapException.ExceptionType.INVALID_SAP_OBJECT)
        {
            failureType = FailureType.UNKNOWN_METADATA_KEY;
        }
        return failureType;
    }

    /**
     * Success means only that SapJcoClientFactory could build a client from this connector's
     * settings; the client is disposed at once, and any exception becomes a FAILURE result
     * carrying its message and classified type.
     */
    @Override
    public TestResult test()
    {
        SapJcoClient client = null;

        try
        {
            client = SapJcoClientFactory.create(this);
            return new DefaultTestResult(Status.SUCCESS);
        }
        catch (Exception ex)
        {
            final String msg = ex.getMessage();
            final FailureType failureType = getFailureType(ex);
            return new DefaultTestResult(Status.FAILURE, msg, failureType, ex);
        }
        finally
        {
            if (client != null)
            {
                client.doDispose();
            }
        }
    }

    /**
     * Never throws: every problem comes back as a FAILURE result. Functions pass xmlVersion and
     * use DATASENSE_METADATA, while IDocs pass idocVersion and use FULL_METADATA; both request
     * MetaDataScope.BOTH. The client is created here and disposed in finally.
     */
    public Result<MetaData> getMetaData(SapType type,
                                        String objectName,
                                        Integer xmlVersion,
                                        Character idocVersion,
                                        boolean outputXml,
                                        MetaDataScope scope)
    {
        SapJcoClient client = null;
        // Built up front and returned when the generated schema is blank; it always reports
        // INVALID_CONFIGURATION and names UTF-8 as the encoding.
        Result<MetaData> failureMetadataResult = new DefaultResult<MetaData>(null,
            Status.FAILURE, String.format("Could not generate schema for %s '%s' (Encoding:  %s)", type, objectName,
                StandardCharsets.UTF_8.name()), FailureType.INVALID_CONFIGURATION, null);

        try
        {
            client = SapJcoClientFactory.create(this);
            MetaData metaData;
            if (type.isFunction() || type.isFunctionMetadata())
            {
                // For functions the XML root element is the encoded object name itself.
                final String rootName = SapFunctionHelper.encodeSapObjectName(objectName);

                final MetaDataCustomEntity fullMetadata = createMetadataEntity(client,
                    objectName, xmlVersion, null, MetaDataLevel.DATASENSE_METADATA, MetaDataScope.BOTH, type);

                final String schema = fullMetadata.getSchema();
                if (StringUtils.isNotBlank(schema))
                {
                    final List<String> schemas = Collections.singletonList(schema);
                    // With outputXml the schema and template become an XML model that
                    // MetaDataUtils customises; otherwise POJO metadata over SapObject is
                    // returned. The schema is fetched either way, so a blank schema fails the POJO
                    // case too.
                    metaData = outputXml ? MetaDataUtils.customizeMetadata(fullMetadata, (DefaultXmlMetaDataModel)
                        buildXmlMetadataModel(schemas, rootName, fullMetadata.getXmlTemplate())) : buildPojoMetadata();
                }
                else
                {
                    return failureMetadataResult;
                }
            }
            else if (type.isIDoc() || type.isIDocMetadata())
            {
                final MetaDataCustomEntity fullMetadata = createMetadataEntity(client,
                    objectName, null, idocVersion, MetaDataLevel.FULL_METADATA, MetaDataScope.BOTH, type);

                final String schema = fullMetadata.getSchema();
                if (StringUtils.isNotBlank(schema))
                {
                    final List<String> schemas = Collections.singletonList(schema);
                    // For IDocs the root element is the encoded base IDoc type taken from an
                    // IDocId parsed from objectName, not the full objectName.
                    metaData = outputXml ? MetaDataUtils.customizeMetadata(
                        fullMetadata,
                        (DefaultXmlMetaDataModel) buildXmlMetadataModel(schemas,
                            SapFunctionHelper.encodeSapObjectName(new IDocId(objectName).getBaseIDocType()),
                            (fullMetadata.getXmlTemplate()))) : buildPojoMetadata();
                }
                else
                {
                    return failureMetadataResult;
                }
            }
            else
            {
                return new DefaultResult<MetaData>(null, Status.FAILURE,
                    String.format("Unsupported SAP type %s", type), FailureType.INVALID_CONFIGURATION, null);
            }
            return new DefaultResult<>(metaData, Status.SUCCESS);
        }
        catch (Exception e)
        {
            // Covers failures from client creation as well as from parsing; getFailureType
            // classifies the exception.
            return new DefaultResult<MetaData>(null, Status.FAILURE, e.getMessage(), getFailureType(e), e);
        }
        finally
        {
            if (client != null)
            {
                client.doDispose();
            }
        }
    }

    /**
     * The root element is a QName with no namespace; the schema strings are registered as UTF-8,
     * and the template is attached as the model's example document.
     */
    private XmlMetaDataModel buildXmlMetadataModel(final List<String> schemas,
        final String rootName,
        final String xmlTemplate)
    {
        final DefaultXmlMetaDataBuilder<MetaDataBuilder<?>> metaDataBuilder = new DefaultXmlMetaDataBuilder(
            new QName(rootName));
        metaDataBuilder.setEncoding(StandardCharsets.UTF_8);
        metaDataBuilder.addSchemaStringList(schemas.toArray(new String[schemas.size()]))
            .setExample(xmlTemplate);
        return metaDataBuilder.build();
    }

    private MetaData buildPojoMetadata()
    {
        // The result describes SapObject as a POJO and does not depend on which SAP object was
        // requested.
        return new DefaultMetaData(new DefaultMetaDataBuilder().createPojo(SapObject.class).build());
    }

    /**
     * Uses the caller's client and does not dispose it. The schema and the XML template come from
     * the same parser with the same level. The IDoc branch ignores scope and always passes BOTH
     * for the schema. Returns null when type is neither a function nor an IDoc type, and wraps any
     * exception with SapException.xmlParsingException.
     */
    public MetaDataCustomEntity createMetadataEntity(final SapJcoClient client,
        final String objectName,
        final Integer xmlVersion,
        final Character idocVersion,
        final MetaDataLevel level,
        final MetaDataScope scope,
        SapType type) throws SapXmlParserException
    {
        MetaDataCustomEntity metaDataEntity = null;
        String encoding = StandardCharsets.UTF_8.name();
        try
        {
            if (type.isFunction() || type.isFunctionMetadata())
            {
                SapFunctionXmlParser parser = SapJcoXmlParserFactory.createSapFunctionXmlParser(xmlVersion, client);
                String schema = parser.getXmlSchema(objectName, encoding, level, scope);
                String xmlTemplate = parser.jcoFunctionToXmlMetadata(objectName, encoding, level, scope);
                // The single schema string is handed over as a one-element list with UTF-8; the
                // schemas it yields are stored next to the raw schema text.
                StringBasedSchemaProvider schemaProvider = new StringBasedSchemaProvider(
                    Lists.newArrayList(schema), StandardCharsets.UTF_8, null);
                metaDataEntity = new MetaDataCustomEntity(xmlTemplate, schema, schemaProvider.getSchemas(), type);
            }
            else if (type.isIDoc() || type.isIDocMetadata())
            {
                SapIDocXmlParser parser = SapJcoXmlParserFactory.createSapIDocXmlParser(client);
                String schema = parser.getXmlSchema(objectName, encoding, level, MetaDataScope.BOTH);

                String xmlTemplate = parser.iDocToXmlMetadata(objectName, idocVersion, encoding, level);
                StringBasedSchemaProvider schemaProvider = new StringBasedSchemaProvider(
                    Lists.newArrayList(schema), StandardCharsets.UTF_8, null);
                metaDataEntity = new MetaDataCustomEntity(xmlTemplate, schema, schemaProvider.getSchemas(), type);
            }
        }
        catch (Exception e)
        {
            throw SapException.xmlParsingException(e);
        }
        return metaDataEntity;
    }

    /**
     * Key-based lookups return a result with no metadata in it; metadata and keys come from the
     * typed getMetaData overload and from search.
     */
    @Override
    public Result<MetaData> getMetaData(MetaDataKey key)
    {
        return new DefaultResult<MetaData>(null);
    }

    @Override
    public Result<List<MetaDataKey>> getMetaDataKeys()
    {
        return new DefaultResult<>(null);
    }

    /**
     * A null descriptor list gives an empty list; otherwise each descriptor becomes a key built
     * from its name and description, in the same order.
     */
    private List<MetaDataKey> buildResult(List<SapObjectDescriptor> sapObjects)
    {
        if (sapObjects != null)
        {
            List<MetaDataKey> result = new ArrayList<>(sapObjects.size());
            for (SapObjectDescriptor object : sapObjects)
            {
                result.add(new DefaultMetaDataKey(object.getName(), object.getDescription()));
            }
            return result;
        }
        return Collections.emptyList();
    }

    @Override
    public Result<List<MetaDataKey>> search(String typeAsString, String filter)
    {
        SapJcoClient client = null;
        // The type is parsed before the try block, so an exception from SapType.fromString
        // propagates to the caller instead of becoming a FAILURE result.
        SapType type = SapType.fromString(typeAsString);

        try
        {
            client = SapJcoClientFactory.create(this);
            List<SapObjectDescriptor> sapObjects;
            // The filter goes unchanged to the client's function or IDoc-type search; any other
            // type gives an INVALID_CONFIGURATION failure.
            if (type.isFunction() || type.isFunctionMetadata())
            {
                sapObjects = client.searchFunctions(filter);
            }
            else if (type.isIDoc() || type.isIDocMetadata())
            {
                sapObjects = client.searchIDocTypes(filter);
            }
            else
            {
                return new DefaultResult<>(null, Status.FAILURE,
                    "Unsupported SAP type " + type, FailureType.INVALID_CONFIGURATION, null);
            }
            return new DefaultResult<>(buildResult(sapObjects), Status.SUCCESS);
        }
        catch (Exception ex)
        {
            final String msg = ex.getMessage();
            final FailureType failureType = getFailureType(ex);
            return new DefaultResult<>(null, Status.FAILURE, msg, failureType, ex);
        }
        finally
        {
            if (client != null)
            {
                client.doDispose();
            }
        }
    }
}

/*
 * Sends Mule events to SAP through a JCo client and session and returns SAP's reply as a Mule
 * message. The constructor reads the endpoint's properties and parameters into fields once, and
 * records which of them are expressions that must be evaluated against each event. Each send runs
 * in a fixed order: choose the encoding, find the client from the evaluated connection values, get
 * a session (joining or starting a transaction when configured), build a SapObject from the
 * payload or the XML definition, dispatch it, and wrap the result as XML or as the object itself.
 * The encoding field is written at the start of every send and read by the later steps. If
 * building or dispatching fails and the repository cache is invalidated, the send is retried once
 * with the same client, session and transaction id.
 */
package com.garletia.mule.transport.sap;

import com.google.common.base.Function;
import com.google.common.base.Predicate;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.Maps;
import com.garletia.mule.transport.sap.i18n.SapMessages;
import com.garletia.mule.transport.sap.jco3.SapException;
import com.garletia.mule.transport.sap.jco3.SapJcoClient;
import com.garletia.mule.transport.sap.jco3.SapJcoClientFactory;
import com.garletia.mule.transport.sap.jco3.SapJcoFactory;
import com.garletia.mule.transport.sap.jco3.SapJcoSession;
import com.garletia.mule.transport.sap.jco3.xml.MetaDataLevel;
import com.garletia.mule.transport.sap.jco3.xml.MetaDataScope;
import com.garletia.mule.transport.sap.jco3.xml.SapFunctionXmlParser;
import com.garletia.mule.transport.sap.jco3.xml.SapIDocXmlParser;
import com.garletia.mule.transport.sap.jco3.xml.SapJcoXmlParser;
import com.garletia.mule.transport.sap.jco3.xml.SapJcoXmlParserFactory;
import com.garletia.mule.transport.sap.jco3.xml.SapXmlParserException;
import com.garletia.mule.transport.sap.util.RepositoryCacheUtils;
import com.garletia.mule.transport.sap.util.StreamUtils;
import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.jco.JCoException;
import com.sap.conn.jco.JCoFunction;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.Collection;
import java.util.Map;
import java.util.Properties;

import javax.xml.transform.TransformerException;

import org.mule.DefaultMuleMessage;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.endpoint.OutboundEndpoint;
import org.mule.api.expression.ExpressionManager;
import org.mule.api.transaction.Transaction;
import org.mule.api.transaction.TransactionException;
import org.mule.api.transport.DispatchException;
import org.mule.api.transport.PropertyScope;
import org.mule.config.i18n.CoreMessages;
import org.mule.config.i18n.MessageFactory;
import org.mule.expression.DefaultExpressionManager;
import org.mule.transaction.TransactionCoordination;
import org.mule.transport.AbstractMessageDispatcher;
import org.mule.util.IOUtils;
import org.mule.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * {@link org.mule.api.transport.MessageDispatcher MessageDispatcher} implementation
 * for the SAP Transport.
 */
public class SapMessageDispatcher extends AbstractMessageDispatcher {

  private static final Logger logger = LoggerFactory.getLogger(SapMessageDispatcher.class);

  /**
   * Payload type for the endpoint, or null when none is configured; null skips the metadata path
   * and leaves buildSapObject accepting only SapObject payloads.
   */
  private SapType type;
  /**
   * Holds only the first character of the configured value, or null when it is blank.
   */
  private Character idocVersion;
  /**
   * Template that buildRequest evaluates as an expression against each event; a readable
   * definition file replaces the inline value.
   */
  private String xmlDefinition;
  private Integer xmlVersion;
  private String functionName;
  private boolean bapiTransaction;
  private boolean outputXml;
  /**
   * Read from the endpoint only when the RFC type is qRFC; otherwise it stays null and is passed
   * as null to every created session.
   */
  private String queueName;
  private boolean evaluateFunctionResponse;
  private String jcoClientKeyPrefix;
  private String jcoUser;
  private String jcoPassword;
  private String jcoLang;
  private String jcoAsHost;
  private String jcoSysnr;
  private String jcoClient;
  /**
   * Connection properties beyond the standard ones; any value may be an expression.
   */
  private Map<String, String> jcoClientExtendedProperties;
  /**
   * Session type for createSession; setRfcType(String) picks a default when the endpoint gives
   * none.
   */
  private SapType rfcType;
  /**
   * Used only to detect expressions; the parsing itself goes through the expression manager of
   * each event's Mule context.
   */
  private final ExpressionManager expressionManager = new DefaultExpressionManager();
  /**
   * Each flag is computed once in the constructor; when true, the matching value is parsed against
   * every event rather than used as written.
   */
  private boolean functionNameIsExpression;
  private boolean jcoUserIsExpression;
  private boolean jcoPasswordIsExpression;
  private boolean jcoLangIsExpression;
  private boolean jcoSysnrIsExpression;
  private boolean jcoAsHostIsExpression;
  private boolean jcoClientIsExpression;
  private boolean jcoClientExtendedPropertiesIsExpression;
  /**
   * Set at the start of each doSend, so it stays null until the first send.
   */
  private String encoding;

  /**
   * Any exception in this body is logged and swallowed, so the dispatcher is still built; fields
   * after the failing step keep their Java defaults (null or false), including rfcType.
   */
  public SapMessageDispatcher(final OutboundEndpoint endpoint)
  {
    super(endpoint);
    try
    {
      setSapType(SapJcoFactory.getTypePropertyOrParameter(endpoint));
      setIdocVersion(SapJcoFactory.getPropertyOrParameter(endpoint, "idocVersion"));
      setXmlVersion(SapJcoFactory.getPropertyOrParameter(endpoint, "xmlVersion"));
      setOutputXml(SapJcoFactory.getBooleanPropertyOrParameter(endpoint, "outputXml"));
      setXmlDefinition(SapJcoFactory.getPropertyOrParameter(endpoint, "definition"));
      final String currentFunctionName = SapJcoFactory.getPropertyOrParameter(endpoint, "functionName");
      setFunctionName(currentFunctionName);
      // A null function name counts as not an expression, so the flag stays false.
      functionNameIsExpression = currentFunctionName != null && expressionManager
          .isExpression(currentFunctionName);
      setBapiTransaction(SapJcoFactory.getBooleanPropertyOrParameter(endpoint, "bapiTransaction"));
      setEvaluateFunctionResponse(SapJcoFactory
                                      .getBooleanPropertyOrParameter(endpoint, "evaluateFunctionResponse"));
      // Runs after the inline definition is set, so a definition file that loads replaces it; a
      // file that fails to load leaves the inline value in place.
      loadDefinitionFromFile(SapJcoFactory.getPropertyOrParameter(endpoint, "definitionFile"));
      // Must come after the type is set, because the default RFC type depends on whether the type
      // is an IDoc.
      setRfcType(SapJcoFactory.getPropertyOrParameter(endpoint, "rfcType"));
      if (getRfcType().isQRFC())
      {
        setQueueName(SapJcoFactory.getPropertyOrParameter(endpoint, "queueName"));
      }
      // When this is null, all JCo connection fields stay null and their expression flags stay
      // false.
      final Properties endpointProps =
          SapJcoClientFactory.createConnectionProperties(endpoint);
      if (endpointProps != null)
      {
        final String user = SapJcoClientFactory.getJcoUser(endpointProps);
        setJcoUser(user);
        jcoUserIsExpression = user != null && expressionManager.isExpression(user);
        final String password = SapJcoClientFactory.getJcoPassword(endpointProps);
        setJcoPassword(password);
        jcoPasswordIsExpression = password != null && expressionManager.isExpression(password);
        final String lang = SapJcoClientFactory.getJcoLang(endpointProps);
        setJcoLang(lang);
        jcoLangIsExpression = lang != null && expressionManager.isExpression(lang);
        final String asHost = SapJcoClientFactory.getJcoAsHost(endpointProps);
        setJcoAsHost(asHost);
        jcoAsHostIsExpression = asHost != null && expressionManager.isExpression(asHost);
        final String sysnr = SapJcoClientFactory.getJcoSysnr(endpointProps);
        setJcoSysnr(sysnr);
        jcoSysnrIsExpression = sysnr != null && expressionManager.isExpression(sysnr);
        final String client = SapJcoClientFactory.getJcoClient(endpointProps);
        setJcoClient(client);
        jcoClientIsExpression = client != null && expressionManager.isExpression(client);
        setJcoClientKeyPrefix(SapJcoClientFactory.getClientKeyPrefix(endpointProps));
        // Unchecked cast: the endpoint property must be a String-to-String map or null.
        final Map<String, String> extProps = (Map<String, String>) endpoint
            .getProperty("jcoClientExtendedProperties");
        setJcoClientExtendedProperties(extProps);
        if (extProps != null)
        {
          // One flag covers the whole map: it is true if any value is an expression, and getClient
          // then checks each value again one by one.
          final Predicate<String> isExpressionPredicate = new Predicate<String>()
          {
            @Override
            public boolean apply(String propValue)
            {
              return propValue != null && expressionManager.isExpression(propValue);
            }
          };
          jcoClientExtendedPropertiesIsExpression = FluentIterable
              .from(extProps.values()).anyMatch(isExpressionPredicate);
        }
      }
    }
    catch (Exception ex)
    {
      logger.error("Cannot create SAP message dispatcher", ex);
    }
  }

  /**
   * Nothing to open here; doSend asks the connector for a client on every call.
   */
  @Override
  public void doConnect()
  {
    // NOP
  }

  @Override
  public void doDisconnect()
  {
    // NOP
  }

  /**
   * One-way dispatch sends the event the same way and throws away the reply message.
   */
  @Override
  public void doDispatch(MuleEvent event) throws Exception
  {
    doSend(event);
  }

  @Override
  public MuleMessage doSend(MuleEvent event) throws Exception
  {
    // The encoding chosen for this event is stored in a field that buildAndRetrieveMessage,
    // getMetadata and buildSapObject read later, so it must be set before them.
    setEncoding(StreamUtils.chooseValidEncoding(event, getEndpoint()));
    final Object payload = event.getMessage().getPayload();
    if(StreamUtils.isValidXmlType(payload)) {
      event.getMessageAsBytes();
    }
    // Client, session and transaction id are obtained outside the try, so failures here are not
    // retried; the one retry below reuses all three.
    SapJcoClient client = getClient(event);
    SapJcoSession session = getSession(client);
    String tid = session.getTid();
    try {
      return buildAndRetrieveMessage(event, client, session, tid);
    } catch (DispatchException | SapException ex) {
      // Retries at most once: a second failure in buildAndRetrieveMessage propagates to the
      // caller, and a failure the helper does not invalidate is rethrown at once.
      if (RepositoryCacheUtils.invalidateRepositoryCache(ex, client, getFunctionName(), getType())) {
        return buildAndRetrieveMessage(event, client, session, tid);
      }
      throw ex;
    }
  }

  /**
   * Metadata types return a generated XML description and never dispatch; every other type
   * dispatches a built SapObject and returns the result as XML or as the object itself.
   */
  private MuleMessage buildAndRetrieveMessage(MuleEvent event, SapJcoClient client, SapJcoSession session, String tid) throws Exception {

    if (getType() != null && getType().isMetadata())
    {
      // The transaction id is null here because nothing is sent to SAP.
      return buildMuleMessage(getMetadata(event, client), getEncoding(), "text/xml", null);
    }
    else
    {
      // The SapObject is built from the event on each call, so a retry builds it again and
      // evaluates the expressions again.
      SapObject result = client.dispatch(buildSapObject(event, client), session);
      if (isOutputXml())
      {
        // The parser is chosen from the result's own type, with the endpoint's XML version.
        final SapJcoXmlParser parser = SapJcoXmlParserFactory
            .createSapJcoXmlParser(result, getXmlVersion(), client);
        return buildMuleMessage(parser.sapObjectToXml(result, getEncoding()), getEncoding(), "text/xml", tid);
      }
      else
      {
        // The result object itself is the payload, marked with the transport's POJO MIME type.
        return buildMuleMessage(result, getEncoding(), SapConstants.POJO_MIME_TYPE, tid);
      }
    }
  }

  /**
   * The MIME type is applied only when the message is a DefaultMuleMessage and the type is
   * non-empty; sapTid is always set as an outbound property, even when it is null.
   */
  private MuleMessage buildMuleMessage(Object payload, String encoding, String mimeType, String tid) throws MuleException {
    MuleMessage msg = createMuleMessage(payload, encoding);
    if (msg instanceof DefaultMuleMessage && StringUtils.isNotEmpty(mimeType)) {
      ((DefaultMuleMessage) msg).setMimeType(mimeType);
    }
    msg.setProperty("sapTid", tid, PropertyScope.OUTBOUND);
    return msg;
  }

  /**
   * Produces XML metadata for a function or an IDoc, named by the evaluated function name; any
   * other metadata type throws.
   */
  private String getMetadata(final MuleEvent event, final SapJcoClient client)
      throws Exception
  {
    final String encoding = getEncoding();
    if (getType().isFunctionMetadata())
    {
      final String evaluatedFunctionName = functionNameIsExpression ? event.getMuleContext()
          .getExpressionManager().parse(getFunctionName(), event) : getFunctionName();
      final SapFunctionXmlParser parser =
          SapJcoXmlParserFactory.createSapFunctionXmlParser(getXmlVersion(), client);
      return parser.jcoFunctionToXmlMetadata(evaluatedFunctionName, encoding, MetaDataLevel.FULL_METADATA,
                                             MetaDataScope.BOTH);
    }
    else if (getType().isIDocMetadata())
    {
      // IDoc metadata reuses the function name setting as the IDoc name, evaluated the same way.
      final String evaluatedIDocName = functionNameIsExpression ? event.getMuleContext()
          .getExpressionManager().parse(getFunctionName(), event) : getFunctionName();
      final SapIDocXmlParser parser =
          SapJcoXmlParserFactory.createSapIDocXmlParser(client);
      return parser.iDocToXmlMetadata(evaluatedIDocName, getIdocVersion(), encoding,
                                      MetaDataLevel.FULL_METADATA);
    }
    else
    {
      throw new Exception("Unsupported metadata type: " + getType());
    }
  }

  /**
   * Branch order sets precedence: the XML definition, then a SapObject payload, then raw JCo
   * function or IDoc objects, then an XML payload, otherwise a DispatchException. For example,
   * with a null type a JCoFunction payload falls through to the final error, because the
   * raw-object and XML branches both require a type.
   */
  private SapObject buildSapObject(final MuleEvent event, final SapJcoClient client)
      throws Exception
  {
    final Object payload = event.getMessage().getPayload();
    final String encoding = getEncoding();
    // Evaluated once per call and shared by every branch below.
    final String evaluatedFunctionName = functionNameIsExpression ? event.getMuleContext()
        .getExpressionManager().parse(getFunctionName(), event) : getFunctionName();
    SapJcoXmlParser parser;
    SapObject sapObject;
    // When a definition exists, the payload is ignored for building except for the log line below.
    if (getType() != null && !StringUtils.isBlank(getXmlDefinition()))
    {
      // Check if the payload is built properly
      if (payload instanceof SapObject || payload instanceof JCoFunction
          || payload instanceof IDocDocument || payload instanceof IDocDocumentList)
      {
        logger.info(
            "XML definition is present and the input payload is of type SapObject. The XML definition "
                + "will have precedence over the SapObject payload.");
      }

      parser = SapJcoXmlParserFactory.createSapJcoXmlParser(getType(), getXmlVersion(), client);
      // Always parsed as UTF-8, matching the bytes buildRequest produces.
      sapObject = parser.xmlToSapObject(buildRequest(event), getType(), evaluatedFunctionName, "UTF-8");
      sapObject.setIdocVersion(getIdocVersion());
    }
    else if (payload instanceof SapObject)
    {
      // If a Sap function object is received, use it
      sapObject = (SapObject) payload;
      // A streamed SapObject is parsed with its own XML version and type, not the endpoint's.
      if (sapObject.isStream()) {
        parser = SapJcoXmlParserFactory.createSapJcoXmlParser(sapObject, sapObject.getXmlVersion(), client);
        sapObject = parser.xmlToSapObject((InputStream) sapObject.getValue(),
                                          sapObject.getType(),
                                          evaluatedFunctionName,
                                          encoding);
        sapObject.setIdocVersion(getIdocVersion());
      } else if(sapObject.isCollectionOfStreams() && sapObject.getType().isIDoc()) {
        parser = SapJcoXmlParserFactory.createSapJcoXmlParser(sapObject, getXmlVersion(), client);
        Collection<InputStream> value = (Collection<InputStream>)(sapObject.getValue());
        sapObject = parser.xmlToSapObject(value, sapObject.getType(), evaluatedFunctionName, encoding);
        sapObject.setIdocVersion(getIdocVersion());
      }
    }
    else if (getType() != null && (payload instanceof JCoFunction
        || payload instanceof IDocDocument || payload instanceof IDocDocumentList))
    {
      // Raw JCo or IDoc objects are wrapped with the endpoint's type.
      sapObject = new SapObject(payload, getType());
      sapObject.setIdocVersion(getIdocVersion());
    }
    else if (getType() != null && StringUtils.isBlank(getXmlDefinition()) &&
             StreamUtils.isValidXmlType(payload)) {
      logger.debug(
          "Payload is not of SapObject type. Assuming it is a valid XML representation of a SAP Object.");
      InputStream sapObjectXmlStream;
      try
      {
        // Failing to turn the payload into a stream is reported as a missing transformer for this
        // payload class.
        sapObjectXmlStream = StreamUtils.toInputStream(payload, encoding, event);
      }
      catch (Exception ex)
      {
        throw new DispatchException(SapMessages.checkTransformer("SAP object", payload.getClass(),
                                                                 connector.getName()),
                                    event, getEndpoint(), ex);
      }
      try
      {
        // Check if the InputStream can be transformed into a SapObject, and throw an exception if not
        sapObject = new SapObject(payload, getType());
        sapObject.setIdocVersion(getIdocVersion());
        parser =
            SapJcoXmlParserFactory.createSapJcoXmlParser(sapObject, getXmlVersion(), client);
        sapObject = parser.xmlToSapObject(sapObjectXmlStream, getType(), evaluatedFunctionName, encoding);
      }
      catch (SapXmlParserException | IllegalArgumentException ex)
      {
        throw new DispatchException(SapMessages
                                        .invalidSapXml(getType().toString(),
                                                       evaluatedFunctionName, ex.getMessage()),
                                    event, getEndpoint(),
                                    ex);
      }
      catch (Exception ex)
      {
        logger.warn("Payload was not the XML representation of a SAP Object", ex);
        throw new DispatchException(SapMessages.checkTransformer("SAP object", payload.getClass(),
                                                                 connector.getName()),
                                    event, getEndpoint(), ex);
      }
    }
    else
    {
      // Reached for any payload that none of the branches above accepts, including every
      // non-SapObject payload when the type is null.
      throw new DispatchException(SapMessages
                                      .checkTransformer("SAP object", payload.getClass(),
                                                        connector.getName()), event,
                                  getEndpoint());
    }
    return sapObject;
  }

  /**
   * Evaluates the XML definition against the event on every call, so expressions inside it take
   * per-event values.
   */
  private InputStream buildRequest(MuleEvent event) throws TransformerException
  {
    String request = event
        .getMuleContext()
        .getExpressionManager()
        .parse(this.getXmlDefinition(), event);

    logger.debug("Evaluated SAP request: {}", request);

    try {
      // The evaluated definition is always turned into UTF-8 bytes, whatever encoding was chosen
      // for the event, and the parser is given UTF-8.
      return new ByteArrayInputStream(request.getBytes("UTF-8"));
    } catch (UnsupportedEncodingException e) {
      logger.error("Could not parse SAP request using UTF-8 encoding.", e);
      // The new exception carries only a message; the cause is logged above and not attached.
      throw new TransformerException("Could not parse SAP request encoding.");
    }
  }

  /**
   * Nothing to release; this dispatcher holds no client or session between sends.
   */
  @Override
  public void doDispose()
  {
    // NOP
  }

  /**
   * A null name does nothing; an IO failure is logged and keeps the existing definition.
   */
  private void loadDefinitionFromFile(final String definitionFile)
  {
    if (definitionFile != null)
    {
      try
      {
        // Loaded as a classpath resource through this class.
        setXmlDefinition(IOUtils.getResourceAsString(definitionFile, getClass()));
      }
      catch (IOException ex)
      {
        logger.error("Could not load definition file from classpath: {}",
                         CoreMessages.cannotLoadFromClasspath(definitionFile), ex);
      }
    }
  }

  public SapType getType()
  {
    return type;
  }

  public void setType(SapType type)
  {
    this.type = type;
  }

  /**
   * Without an event, every connection value given to the connector is null, including values
   * configured as plain literals, and the key is built from the prefix and nulls.
   */
  public SapJcoClient getClient() throws Exception {
    return getClient(null);
  }

  /**
   * Expression values are parsed against the event; plain values are used as read at construction.
   * The key and the connector lookup both use the evaluated values.
   */
  protected SapJcoClient getClient(final MuleEvent event) throws JCoException {
    final SapConnector connector = (SapConnector) getConnector();
    String evaluatedJcoUser = null;
    String evaluatedJcoPassword = null;
    String evaluatedJcoLang = null;
    String evaluatedJcoAsHost = null;
    String evaluatedJcoSysnr = null;
    String evaluatedJcoClient = null;
    Map<String, String> evaluatedJcoClientExtendedProperties = null;
    if (event != null) {
      evaluatedJcoUser = jcoUserIsExpression ? event.getMuleContext().getExpressionManager().parse(getJcoUser(), event) : getJcoUser();
      evaluatedJcoPassword = jcoPasswordIsExpression ? event.getMuleContext().getExpressionManager().parse(getJcoPassword(), event) : getJcoPassword();
      evaluatedJcoLang = jcoLangIsExpression ? event.getMuleContext().getExpressionManager().parse(getJcoLang(), event) : getJcoLang();
      evaluatedJcoAsHost = jcoAsHostIsExpression ? event.getMuleContext().getExpressionManager().parse(getJcoAsHost(), event) : getJcoAsHost();
      evaluatedJcoSysnr = jcoSysnrIsExpression ? event.getMuleContext().getExpressionManager().parse(getJcoSysnr(), event) : getJcoSysnr();
      evaluatedJcoClient = jcoClientIsExpression ? event.getMuleContext().getExpressionManager().parse(getJcoClient(), event) : getJcoClient();
      if (getJcoClientExtendedProperties() != null) {
        // Guava's transformValues returns a lazy view, so the function runs again each time a
        // value is read, for example by the key builder and then by the connector.
        evaluatedJcoClientExtendedProperties = Maps.transformValues(getJcoClientExtendedProperties(), new Function<String, String>() {
          @Override
          public String apply(String mapValue) {
            // A value is parsed only when some value in the map is an expression and this value is
            // one too.
            return jcoClientExtendedPropertiesIsExpression && expressionManager.isExpression(mapValue) ? event.getMuleContext().getExpressionManager().parse(mapValue, event) : mapValue;
          }});
      }
    }
    // The password is not part of the key, so two events that differ only in password get the same
    // key.
    final String key =
        SapJcoClientFactory.getClientKey(getJcoClientKeyPrefix(), evaluatedJcoUser,
                                         evaluatedJcoLang,
                                         evaluatedJcoAsHost, evaluatedJcoSysnr,
                                         evaluatedJcoClient, evaluatedJcoClientExtendedProperties);
    return connector.getSapJcoClient(key, getEndpoint(), evaluatedJcoUser, evaluatedJcoPassword,
                                     evaluatedJcoLang,
                                     evaluatedJcoAsHost, evaluatedJcoSysnr, evaluatedJcoClient, evaluatedJcoClientExtendedProperties);
  }

  private String getXmlDefinition()
  {
    return xmlDefinition;
  }

  private void setXmlDefinition(String idocDefinition)
  {
    this.xmlDefinition = idocDefinition;
  }

  private String getFunctionName()
  {
    return functionName;
  }

  private void setFunctionName(String functionName)
  {
    this.functionName = functionName;
  }

  public Character getIdocVersion()
  {
    return idocVersion;
  }

  public void setIdocVersion(Character idocVersion)
  {
    this.idocVersion = idocVersion;
  }

  /**
   * Keeps only the first character, so "3" and "30" both give '3'; null or blank gives null.
   */
  private void setIdocVersion(String version)
  {
    if (StringUtils.isNotBlank(version))
    {
      setIdocVersion(Character.valueOf(version.charAt(0)));
    }
    else
    {
      setIdocVersion((Character) null);
    }
  }

  /**
   * "2" gives 2; a non-numeric value throws NumberFormatException, which the constructor catches;
   * null or blank gives null.
   */
  private void setXmlVersion(String version)
  {
    if (StringUtils.isNotBlank(version))
    {
      setXmlVersion(Integer.valueOf(version));
    }
    else
    {
      setXmlVersion((Integer) null);
    }
  }

  public Integer getXmlVersion()
  {
    return xmlVersion;
  }

  public void setXmlVersion(Integer xmlVersion)
  {
    this.xmlVersion = xmlVersion;
  }

  /**
   * A null or blank value leaves the type null instead of failing.
   */
  private void setSapType(String type)
  {
    if (StringUtils.isNotBlank(type))
    {
      setType(SapType.fromString(type));
    }
    else
    {
      setType(null);
    }
  }

  /**
   * Returns the session for this send and ties it to the current transaction when one exists; the
   * transaction id in doSend comes from this session.
   */
  private SapJcoSession getSession(SapJcoClient client) throws TransactionException
  {
    // A new transaction is registered only when none is active yet
    SapJcoSession session;
    // A new SapTransaction is bound only for a transacted endpoint whose action is one of the two
    // expected ones, and only when no transaction is active.
    if (isTransactionalEndpoint() && isExpectedAction() && getCurrentTransaction() == null)
    {
      TransactionCoordination.getInstance().bindTransaction(new SapTransaction(getEndpoint().getMuleContext()));
    }
    Transaction tx = getCurrentTransaction();

    if (tx != null)
    {
      // Reuse is keyed by client, so endpoints in one transaction that resolve to the same client
      // share one session.
      if (tx.hasResource(client))
      {
        logger.debug("Retrieving session from current transaction: {}", tx);
        // We use the same SAP session for all endpoints that belong to the same transaction
        session = (SapJcoSession) tx.getResource(client);
        // Only turns the BAPI flag on; a shared session that already has it keeps it even for
        // endpoints without it.
        if (isBapiTransaction()) {
          session.setBapiTransaction(true);
        }
        // Check if current type (stateful or stateless) is the same as the
        // one defined by this endpoint
        if (session.getType() == null || !session.getType().isSameType(getRfcType()))
        {
          throw new TransactionException(MessageFactory.
              createStaticMessage(String.format("All endpoints in the transaction should be of the same RFC Type. "
                                                    + "Transaction type is %s, which is incompatible with %s", session
                  .getType(), getRfcType())));
        }
      }
      else
      {
        // Joining a transaction uses the stateful form of the RFC type.
        session = createSession(client, getRfcType().getStatefulType());
        if (tx.supports(client, session))
        {
          logger.debug("Binding new session {} to current transaction: {}", session, tx);
          tx.bindResource(client, session);
        }
        else
        {
          // A transactional endpoint fails if the transaction does not support the session
          if (isTransactionalEndpoint())
          {
            throw new TransactionException(MessageFactory
                                               .createStaticMessage(
                                                   "Endpoint is transactional but transaction does not support it"));
          }
          logger.warn(
              "SAP Transport cannot join transaction of type [{}]. Action of type [{}] will be stateless.",
              tx.getClass().getName(), getRfcType());
          // We can just use a stateless connection
          session = createSession(client, getRfcType());
        }
      }
    }
    else
    {
      // With no transaction, the session uses the configured RFC type directly.
      session = createSession(client, getRfcType());
    }
    return session;
  }

  /**
   * Passes the user as configured at construction, not the value evaluated for the event in
   * getClient.
   */
  private SapJcoSession createSession(SapJcoClient client, SapType type)
  {
    return client.createSession(type, getQueueName(), isEvaluateFunctionResponse(),
                                getJcoUser(), isBapiTransaction());
  }

  private boolean isTransactionalEndpoint()
  {
    return getEndpoint().getTransactionConfig().isTransacted();
  }

  // We only care about this when these actions occur, otherwise we can
  // simply ignore them
  private boolean isExpectedAction()
  {
    // Only these two action codes let getSession start a transaction.
    return getEndpoint().getTransactionConfig().getAction() == 1 ||
           getEndpoint().getTransactionConfig().getAction() == 2;
  }

  private Transaction getCurrentTransaction()
  {
    return TransactionCoordination.getInstance().getTransaction();
  }

  public SapType getRfcType()
  {
    return rfcType;
  }

  public void setRfcType(SapType rfcType)
  {
    this.rfcType = rfcType;
  }

  /**
   * An explicit value wins; otherwise IDoc types default to tRFC and all other types, including a
   * null type, to sRFC.
   */
  private void setRfcType(String rfcType)
  {
    if (StringUtils.isNotBlank(rfcType))
    {
      setRfcType(SapType.fromString(rfcType));
    }
    else if (getType() != null && getType().isIDoc())
    {
      // IDoc operations are tRFCs by default
      setRfcType(SapType.TRFC);
    }
    else
    {
      setRfcType(SapType.SRFC);
    }
  }

  public String getQueueName()
  {
    return queueName;
  }

  public void setQueueName(String queueName)
  {
    this.queueName = queueName;
  }

  public boolean isEvaluateFunctionResponse()
  {
    return evaluateFunctionResponse;
  }

  public void setEvaluateFunctionResponse(boolean evaluateFunctionResponse)
  {
    this.evaluateFunctionResponse = evaluateFunctionResponse;
  }

  public String getJcoClientKeyPrefix()
  {
    return jcoClientKeyPrefix;
  }

  public void setJcoClientKeyPrefix(String jcoClientKeyPrefix)
  {
    this.jcoClientKeyPrefix = jcoClientKeyPrefix;
  }

  public String getJcoUser()
  {
    return jcoUser;
  }

  public String getJcoAsHost()
  {
    return jcoAsHost;
  }

  public void setJcoAsHost(String jcoAsHost)
  {
    this.jcoAsHost = jcoAsHost;
  }

  public String getJcoSysnr()
  {
    return jcoSysnr;
  }

  public void setJcoSysnr(String jcoSysnr)
  {
    this.jcoSysnr = jcoSysnr;
  }

  public String getJcoClient()
  {
    return jcoClient;
  }

  public void setJcoClient(String jcoClient)
  {
    this.jcoClient = jcoClient;
  }

  public void setJcoUser(String jcoUser)
  {
    this.jcoUser = jcoUser;
  }

  public String getJcoPassword()
  {
    return jcoPassword;
  }

  public void setJcoPassword(String jcoPassword)
  {
    this.jcoPassword = jcoPassword;
  }

  public boolean isBapiTransaction()
  {
    return bapiTransaction;
  }

  public void setBapiTransaction(boolean bapiTransaction)
  {
    this.bapiTransaction = bapiTransaction;
  }

  protected String getJcoLang()
  {
    return jcoLang;
  }

  protected void setJcoLang(String jcoLang)
  {
    this.jcoLang = jcoLang;
  }

  public boolean isOutputXml() {
    return outputXml;
  }

  public void setOutputXml(boolean outputXml) {
    this.outputXml = outputXml;
  }

  public Map<String, String> getJcoClientExtendedProperties()
  {
    return jcoClientExtendedProperties;
  }

  public void setJcoClientExtendedProperties(Map<String, String> jcoClientExtendedProperties)
  {
    this.jcoClientExtendedProperties = jcoClientExtendedProperties;
  }

  /**
   * Null until the first doSend sets it for the current event.
   */
  public String getEncoding() {
    return encoding;
  }

  public void setEncoding(String encoding) {
    this.encoding = encoding;
  }
}

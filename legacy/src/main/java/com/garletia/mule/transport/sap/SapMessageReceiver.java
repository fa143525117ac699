/*
 * Receives inbound SAP calls through a JCo server and routes each one into a Mule flow. doConnect
 * creates the server (a DummyServer in MUnit testing mode) and registers this receiver as its
 * handler; doStart and doStop start and stop it; doDisconnect and doDispose release it. The server
 * calls handleRequest with a SapRequest, whose SapObject becomes the message payload either as XML
 * text or as the object itself. For function calls on request-response endpoints, the flow's reply
 * is written back into the request's JCoFunction. The server field is shared by every lifecycle
 * method, so connect must succeed before start.
 */
package com.garletia.mule.transport.sap;

import com.garletia.mule.transport.sap.i18n.SapMessages;
import com.garletia.mule.transport.sap.jco3.SapJcoFactory;
import com.garletia.mule.transport.sap.jco3.SapJcoServer;
import com.garletia.mule.transport.sap.jco3.SapJcoServerFactory;
import com.garletia.mule.transport.sap.jco3.SapJcoServerHandler;
import com.garletia.mule.transport.sap.jco3.munit.DummyServer;
import com.garletia.mule.transport.sap.jco3.xml.SapFunctionXmlParser;
import com.garletia.mule.transport.sap.jco3.xml.SapJcoXmlParser;
import com.garletia.mule.transport.sap.jco3.xml.SapJcoXmlParserFactory;
import com.garletia.mule.transport.sap.util.MUnitUtils;
import com.garletia.mule.transport.sap.util.RepositoryCacheUtils;
import com.sap.conn.idoc.jco.rt.JCoIDocDocument;
import com.sap.conn.idoc.jco.rt.JCoIDocDocumentList;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.rt.AbapFunction;

import org.mule.DefaultMuleMessage;
import org.mule.api.MessagingException;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.api.execution.ExecutionCallback;
import org.mule.api.lifecycle.CreateException;
import org.mule.api.lifecycle.LifecycleException;
import org.mule.api.transport.Connector;
import org.mule.api.transport.PropertyScope;
import org.mule.transport.AbstractMessageReceiver;
import org.mule.transport.ConnectException;
import org.mule.transport.NullPayload;
import org.mule.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SapMessageReceiver extends AbstractMessageReceiver implements SapJcoServerHandler {

  private static final Logger logger = LoggerFactory.getLogger(SapMessageReceiver.class);

  /**
   * Set by doConnect and reset to null by doDisconnect; doStart requires it to be non-null.
   */
  private SapJcoServer      server;
  /**
   * Null when the endpoint gives no xmlVersion; passed to the XML parser factory when outputXml is
   * on.
   */
  private Integer           xmlVersion;
  private boolean           outputXml;

  public SapMessageReceiver(Connector connector, FlowConstruct flowConstruct, InboundEndpoint endpoint)
      throws CreateException {
    super(connector, flowConstruct, endpoint);

    // Goes through the private String overload, so a non-numeric value makes Integer.valueOf throw
    // NumberFormatException out of this constructor.
    setXmlVersion(SapJcoFactory.getPropertyOrParameter(endpoint, "xmlVersion"));
    setOutputXml(SapJcoFactory.getBooleanPropertyOrParameter(endpoint, "outputXml"));
  }

  @Override
  public void doConnect() throws ConnectException {
    try {
      // Passing this as handler is what makes the real server call handleRequest for each inbound
      // call.
      server = MUnitUtils.isTestingMode() ? new DummyServer() : SapJcoServerFactory.create(getEndpoint(), this);
    } catch (Exception ex) {
      logger.error("Error connecting to server", ex);
      // The message names the endpoint and its configured SAP type, so a failed connect shows
      // which server could not be built.
      throw new ConnectException(
          SapMessages.cannotCreateJCoServer(getEndpoint().getName(), SapJcoFactory.getTypePropertyOrParameter(getEndpoint())), ex,
          this);
    }
  }

  @Override
  public void doDisconnect() throws ConnectException {
    // Dispose errors are only logged, so disconnect does not fail.
    try {
      if (server != null) {
        server.dispose();
      } else {
        logger.debug("Server is null. Cannot be disconnected.");
      }
    } catch (Exception ex) {
      logger.error("Error disconnecting server", ex);
    } finally {
      // Cleared even when dispose throws, so a later start fails in checkServer until a new
      // connect creates a server.
      server = null;
    }
  }

  @Override
  public void doStart() throws MuleException {
    // Throws IllegalStateException when connect left no server.
    checkServer();

    try {
      server.start();
    } catch (Exception ex) {
      throw new LifecycleException(ex, this);
    }
  }

  @Override
  public void doStop() throws MuleException {
    // A missing server is only logged, but a failing stop is rethrown as LifecycleException,
    // unlike dispose.
    try {
      if (server != null) {
        server.stop();
      } else {
        logger.warn("Could not stop not initialized server");
      }
    } catch (Exception ex) {
      throw new LifecycleException(ex, this);
    }
  }

  @Override
  public void doDispose() {
    // Does not clear the field; errors are logged and swallowed.
    try {
      if (server != null) {
        server.dispose();
      } else {
        logger.debug("Server is null. Cannot be disposed.");
      }
    } catch (Exception ex) {
      logger.error("Could not dispose server", ex);
    }
  }

  @Override
  public void handleRequest(final SapRequest request) throws Exception {
    try {
      // Routing runs inside the receiver's execution template, and the event the callback returns
      // feeds the reply step below.
      MuleEvent event = (MuleEvent) createExecutionTemplate().execute(new ExecutionCallback<MuleEvent>() {

        @Override
        public MuleEvent process() throws Exception {

          SapObject result = request.getSapObject();
          MuleMessage message;

          // XML mode picks a parser from the object, the configured xmlVersion and the server's
          // client, then sends the XML as text/xml in the endpoint encoding; otherwise the
          // SapObject itself is the payload.
          if (isOutputXml()) {
            SapJcoXmlParser parser = SapJcoXmlParserFactory.createSapJcoXmlParser(result, getXmlVersion(), getServer().getClient());
            message = buildMuleMessage(parser.sapObjectToXml(result, getEndpoint().getEncoding()), getEndpoint().getEncoding(),
                                       "text/xml");
          } else {
            message = buildMuleMessage(result, getEndpoint().getEncoding(), SapConstants.POJO_MIME_TYPE);
          }

          MuleEvent event = routeMessage(message);
          // An exception payload on the routed event is rethrown so the outer catch handles it; a
          // Throwable that is not an Exception is wrapped in one.
          if (event != null && event.getMessage() != null && event.getMessage().getExceptionPayload() != null) {
            if (event.getMessage().getExceptionPayload().getException() instanceof Exception) {
              throw (Exception) event.getMessage().getExceptionPayload().getException();
            } else
              throw new Exception("Route message fail: " + event.getMessage().getExceptionPayload().getException(),
                                  event.getMessage().getExceptionPayload().getException());
          }
          return event;
        }


        private MuleMessage buildMuleMessage(Object payload, String encoding, String mimeType) throws MuleException {
          MuleMessage msg = createMuleMessage(payload, encoding);

          // The MIME type is only set on DefaultMuleMessage instances.
          if (msg instanceof DefaultMuleMessage && StringUtils.isNotEmpty(mimeType)) {
            ((DefaultMuleMessage) msg).setMimeType(mimeType);
          }
          // The server context's TID becomes the inbound property sapTid, which the flow can read.
          msg.setProperty("sapTid", request.getServerContext().getTID(), PropertyScope.INBOUND);
          return msg;
        }

      });

      // A reply is written only for function-type requests on endpoints whose exchange pattern
      // returns a response.
      if (getEndpoint().getExchangePattern().hasResponse() && request.getSapObject() != null && request.getSapObject().getType() != null
          && request.getSapObject().getType().isFunction()) {
        if (event != null && event.getMessage() != null && !(event.getMessage().getPayload() instanceof NullPayload)) {
          // A payload that is not a SapObject is wrapped as FUNCTION; such a wrapper has no
          // xmlVersion, so the parser factory receives null.
          SapObject result = (event.getMessage().getPayload() instanceof SapObject)
              ? (SapObject) event.getMessage().getPayload()
              : new SapObject(event.getMessage().getPayload(), SapType.FUNCTION);

          SapFunctionXmlParser parser = SapJcoXmlParserFactory.createSapFunctionXmlParser(result.getXmlVersion(), getServer().getClient());
          // Fills the JCoFunction carried by the original request with values taken from the
          // flow's result.
          parser.objectToJcoFunctionResponse((JCoFunction) request.getSapObject().getValue(), result, event.getEncoding());

        } else
          logger.info("Cannot process payload of type {} with value {}. Expecting SapObject of type function.",
                      (event != null && event.getMessage() != null ? event.getMessage().getClass() : null),
                      (event != null ? event.getMessageAsString() : null));
      }
    } catch (MessagingException e) {
      // MessagingException passes through untouched, skipping cache invalidation and the exception
      // listener.
      throw e;
    } catch (Exception e) {
      // For any other failure, the repository cache entry for this function name or IDoc type is
      // invalidated, the context exception listener is notified, and the exception is rethrown to
      // the server.
      RepositoryCacheUtils.invalidateRepositoryCache(getServer(), this.extractObjectName(request.getSapObject().getValue()),
                                                     request.getSapObject().getType());
      this.getConnector().getMuleContext().getExceptionListener().handleException(e);
      throw e;
    }

  }

  /**
   * Returns the function name or the IDoc type used as the cache key, and null for any other value
   * class.
   */
  private String extractObjectName(Object sapObject) {
    if (sapObject instanceof AbapFunction) {
      return ((AbapFunction) sapObject).getName();
    } else if (sapObject instanceof JCoIDocDocument) {
      return ((JCoIDocDocument) sapObject).getIDocType();
    } else if (sapObject instanceof JCoIDocDocumentList) {
      return ((JCoIDocDocumentList) sapObject).getIDocType();
    } else {
      return null;
    }
  }

  private void checkServer() {
    if (server == null) {
      throw new IllegalStateException("No JCo or IDoc Server present. Connection must have failed during startup.");
    }
  }

  public SapJcoServer getServer() {
    return server;
  }

  /**
   * A blank or null string leaves xmlVersion null.
   */
  private void setXmlVersion(String version) {
    if (StringUtils.isNotBlank(version)) {
      setXmlVersion(Integer.valueOf(version));
    } else {
      setXmlVersion((Integer) null);
    }
  }

  public Integer getXmlVersion() {
    return xmlVersion;
  }

  public void setXmlVersion(Integer xmlVersion) {
    this.xmlVersion = xmlVersion;
  }
  
  public boolean isOutputXml() {
    return outputXml;
  }
  
  public void setOutputXml(boolean outputXml) {
    this.outputXml = outputXml;
  }

}

package com.garletia.mule.legacy.sap;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.garletia.licm.LicenseKeyException;
import com.garletia.mule.legacy.TestHost;
import com.garletia.mule.legacy.example.SapExamples;
import com.garletia.mule.legacy.example.SapSystemFixture;
import com.garletia.mule.transport.sap.SapConnector;
import com.garletia.mule.transport.sap.SapMessageDispatcherFactory;
import com.sap.conn.jco.rt.FunctionTemplate;
import com.sap.conn.jco.rt.RecordMetaData;
import com.sap.conn.jco.rt.SapSystem;
import com.sun.net.httpserver.HttpServer;

import com.garletia.mule.transport.sap.SapMessageReceiver;
import com.garletia.mule.transport.sap.SapObject;
import com.garletia.mule.transport.sap.SapTransactionFactory;
import com.garletia.mule.transport.sap.SapTransactionFactoryRegistrator;
import com.garletia.mule.transport.sap.SapType;
import com.garletia.mule.transport.sap.config.XmlRequestDefinitionParser;
import com.garletia.mule.transport.sap.jco3.SapJcoClient;
import com.garletia.mule.transport.sap.jco3.xml.MetaDataScope;
import com.garletia.mule.transport.sap.sdl.SystemLandscapeDirectoryManager;
import com.garletia.mule.transport.sap.store.MuleObjectStoreIdStore;
import com.garletia.mule.transport.sap.transformers.SapObjectToXml;
import com.garletia.mule.transport.sap.transformers.XmlToSapFunction;
import com.garletia.mule.transport.sap.transformers.XmlToSapIDoc;
import com.sap.conn.idoc.IDocDocument;
import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.idoc.IDocSegment;
import com.sap.conn.idoc.jco.JCoIDoc;
import com.sap.conn.idoc.jco.rt.DefaultJCoIDocServer;
import com.sap.conn.idoc.jco.rt.JCoIDocDocumentList;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoFunction;
import com.garletia.mule.transport.sap.jco3.SapJcoFactory;
import com.sap.conn.jco.ext.Environment;
import com.garletia.mule.transport.sap.jco3.SapJcoAbstractDataProvider;
import com.sap.conn.jco.server.DefaultServer;

import java.io.StringReader;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mule.DefaultMuleContext;
import org.mule.MessageExchangePattern;
import org.mule.api.transaction.Transaction;
import org.mule.api.transaction.TransactionConfig;
import org.mule.api.transaction.TransactionFactory;
import org.mule.common.FailureType;
import org.mule.common.Result;
import org.mule.common.metadata.MetaData;
import org.mule.common.metadata.MetaDataKey;
import org.mule.common.metadata.XmlMetaDataModel;
import org.mule.endpoint.DefaultEndpoint;
import org.mule.transaction.TransactionCoordination;
import org.mule.transformer.AbstractMessageTransformer;
import org.springframework.beans.factory.support.GenericBeanDefinition;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;
import org.mule.api.MuleEvent;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.transport.MessageDispatcher;

/**
 * The SAP transport (076, 077) against the in-memory SAP system of stubs/jco. Without the "sap-connector"
 * entitlement the connector refuses to initialise; the jobs run from just behind that check.
 */
public class SapTestCase
{
    private final DefaultMuleContext context = TestHost.context("sap");
    private SapSystem sap;
    private SapConnector connector;

    @Before
    public void startSap()
    {
        SapJcoFactory.startup();
        sap = SapSystemFixture.start();
        connector = SapSystemFixture.connector(context);
    }

    @After
    public void stopSap()
    {
        connector.doDispose();
        // What the host's application shutdown leaves: no JCo destinations or servers of this application.
        SapJcoAbstractDataProvider provider = SapJcoAbstractDataProvider.getInstance();
        Environment.unregisterDestinationDataProvider(provider);
        Environment.unregisterServerDataProvider(provider);
        SapJcoAbstractDataProvider.resetInstance();
        SapSystem.shutdown(SapSystemFixture.HOST);
    }

    @Test
    public void connectorRefusesToInitialiseWithoutEntitlement()
    {
        InitialisationException refused = assertThrows(InitialisationException.class, () -> connector.initialise());
        assertTrue(String.valueOf(refused.getCause()), refused.getCause() instanceof LicenseKeyException);
        assertEquals(false, connector.isSapLicensed());
    }

    private static final String REQUEST = "<Z_GET_CUSTOMER><import><CUSTOMERNO>4711</CUSTOMERNO></import></Z_GET_CUSTOMER>";

    private Object transform(AbstractMessageTransformer transformer, MuleEvent event) throws Exception
    {
        return SapExamples.transform(transformer, event, context);
    }

    @Test
    public void functionCallFromXmlReturnsXml() throws Exception
    {
        // XmlToSapFunction makes the SAP object, the dispatcher executes it, SapObjectToXml renders the result.
        MuleEvent request = TestHost.event(context, REQUEST);
        XmlToSapFunction toFunction = new XmlToSapFunction();
        toFunction.setXmlVersion(2);
        SapObject function = (SapObject) transform(toFunction, request);
        MessageDispatcher dispatcher = new SapMessageDispatcherFactory().create(
            SapSystemFixture.endpoint(connector, "sap://function?functionName=Z_GET_CUSTOMER&xmlVersion=2", context));
        MuleEvent reply = dispatcher.process(TestHost.event(context, function));
        assertEquals(SapType.FUNCTION, ((SapObject) reply.getMessage().getPayload()).getType());
        SapObjectToXml toXml = new SapObjectToXml();
        toXml.setXmlVersion(2);
        String xml = (String) transform(toXml, reply);
        assertTrue(xml, xml.contains("<CUSTOMER>\n<NAME>Ada Lovelace</NAME>\n<CITY>London</CITY>"));
        assertTrue(xml, xml.contains("<ORDERNO>A-1</ORDERNO>"));
        assertEquals("[Z_GET_CUSTOMER]", sap.getCalls().toString());
    }

    @Test
    public void abapExceptionOfTheFunctionFailsTheDispatch() throws Exception
    {
        MessageDispatcher dispatcher = new SapMessageDispatcherFactory().create(
            SapSystemFixture.endpoint(connector, "sap://function?functionName=Z_GET_CUSTOMER&xmlVersion=2&outputXml=true", context));
        Exception failed = assertThrows(Exception.class, () -> dispatcher.process(TestHost.event(context, REQUEST.replace("4711", "1"))));
        assertTrue(String.valueOf(failed.getCause()), failed.getCause() instanceof AbapException);
        assertEquals("NOT_FOUND", ((AbapException) failed.getCause()).getKey());
        assertTrue(sap.getCalls().isEmpty());
    }

    @Test
    public void requestDefinitionKeepsCharactersOfTheEndpointEncoding() throws Exception
    {
        DefaultEndpoint endpoint = SapSystemFixture.endpoint(connector, "sap://function?functionName=Z_GET_CUSTOMER&xmlVersion=2", context);
        endpoint.setEncoding("ISO-8859-1");
        endpoint.getProperties().put("definition", REQUEST.replace("4711", "Zo\u00eb"));
        MessageDispatcher dispatcher = new SapMessageDispatcherFactory().create(endpoint);
        Exception failed = assertThrows(Exception.class, () -> dispatcher.process(TestHost.event(context, "ignored")));
        assertEquals("Customer Zo\u00eb not found", failed.getCause().getMessage());
    }

    @Test
    public void statelessTrfcCallConfirmsItsTransaction() throws Exception
    {
        MessageDispatcher dispatcher = new SapMessageDispatcherFactory().create(
            SapSystemFixture.endpoint(connector, "sap://function?functionName=Z_GET_CUSTOMER&xmlVersion=2&rfcType=trfc", context));
        dispatcher.process(TestHost.event(context, REQUEST));
        assertEquals("[Z_GET_CUSTOMER]", sap.getCalls().toString());
        assertTrue(String.valueOf(sap.getUnconfirmedTids()), sap.getUnconfirmedTids().isEmpty());
    }

    @Test
    public void xstringFieldIsDecodedFromBase64() throws Exception
    {
        List<Object> stored = new java.util.ArrayList<>();
        sap.define(new FunctionTemplate("Z_STORE_FILE").imports(new RecordMetaData("IMPORT").field("CONTENT", "XSTRING", 0, "File content"))
            .implementation(function -> stored.add(function.getImportParameterList().getValue("CONTENT"))));
        MessageDispatcher dispatcher = new SapMessageDispatcherFactory().create(
            SapSystemFixture.endpoint(connector, "sap://function?functionName=Z_STORE_FILE&xmlVersion=2", context));
        dispatcher.process(TestHost.event(context, "<Z_STORE_FILE><import><CONTENT>QUJD</CONTENT></import></Z_STORE_FILE>"));
        assertArrayEquals("ABC".getBytes("US-ASCII"), (byte[]) stored.get(0));
    }

    @Test
    public void sldUploadSendsTheXml() throws Exception
    {
        HttpServer sld = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        List<String> bodies = new java.util.ArrayList<>();
        sld.createContext("/sld/ds", exchange -> {
            bodies.add(new String(exchange.getRequestBody().readAllBytes(), "UTF-8"));
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("OK".getBytes("UTF-8"));
            exchange.close();
        });
        sld.start();
        try
        {
            new SystemLandscapeDirectoryManager().uploadThirdPartyXmlToSLD("<SLD_DATA>Mule</SLD_DATA>",
                "http://127.0.0.1:" + sld.getAddress().getPort() + "/sld/ds", "sld", "secret");
        }
        finally
        {
            sld.stop(0);
        }
        assertEquals("[<SLD_DATA>Mule</SLD_DATA>]", bodies.toString());
    }

    @Test
    public void wrongPasswordIsALogonFailure() throws Exception
    {
        connector.setJcoPasswd("wrong");
        Result<List<MetaDataKey>> result = connector.search("function", "Z*");
        assertEquals(Result.Status.FAILURE, result.getStatus());
        assertEquals(FailureType.INVALID_CREDENTIALS, result.getFailureType());
    }

    @Test
    public void iDocSentFromXml() throws Exception
    {
        String idoc = "<ZCUSTIDOC01><IDOC BEGIN=\"1\"><EDI_DC40 SEGMENT=\"1\"><MESTYP>ZCUST</MESTYP></EDI_DC40>"
            + "<Z1CUST SEGMENT=\"1\"><CUSTOMERNO>4711</CUSTOMERNO><NAME>Ada Lovelace</NAME>"
            + "<Z1ADDR SEGMENT=\"1\"><CITY>London</CITY></Z1ADDR></Z1CUST></IDOC></ZCUSTIDOC01>";
        SapObject sapObject = (SapObject) transform(new XmlToSapIDoc(), TestHost.event(context, idoc));
        MessageDispatcher dispatcher = new SapMessageDispatcherFactory().create(
            SapSystemFixture.endpoint(connector, "sap://idoc?xmlVersion=2", context));
        dispatcher.process(TestHost.event(context, sapObject));
        assertEquals(1, sap.getReceivedIDocs().size());
        IDocDocumentList received = sap.getReceivedIDocs().get(0);
        assertEquals("ZCUSTIDOC01", received.getIDocType());
        IDocSegment customer = received.get(0).getRootSegment().getChildren().get(0);
        assertEquals("Ada Lovelace", customer.getString("NAME"));
        assertEquals("London", customer.getChildren().get(0).getString("CITY"));
    }

    @Test
    public void iDocCollectionCarriesTheTransformersXmlVersion() throws Exception
    {
        XmlToSapIDoc toIDoc = new XmlToSapIDoc();
        toIDoc.setXmlVersion(2);
        SapObject sapObject = (SapObject) transform(toIDoc, TestHost.event(context, java.util.Collections.singletonList("<ZCUSTIDOC01/>")));
        assertEquals(Integer.valueOf(2), sapObject.getXmlVersion());
    }

    @Test
    public void searchListsFunctionsAndMetadataDescribesThem() throws Exception
    {
        Result<List<MetaDataKey>> found = connector.search("function", "Z*");
        assertEquals(found.getMessage(), Result.Status.SUCCESS, found.getStatus());
        assertEquals(1, found.get().size());
        assertEquals("Z_GET_CUSTOMER", found.get().get(0).getId());

        Result<MetaData> function = connector.getMetaData(SapType.FUNCTION, "Z_GET_CUSTOMER", 2, null, true, MetaDataScope.BOTH);
        assertEquals(function.getMessage(), Result.Status.SUCCESS, function.getStatus());
        String example = ((XmlMetaDataModel) function.get().getPayload()).getExample();
        assertTrue(example, example.contains("<CUSTOMERNO"));
        assertTrue(example, example.contains("<ORDERS"));

        Result<MetaData> idoc = connector.getMetaData(SapType.IDOC, "ZCUSTIDOC01", null, '3', true, MetaDataScope.BOTH);
        assertEquals(idoc.getMessage(), Result.Status.SUCCESS, idoc.getStatus());
        String idocExample = ((XmlMetaDataModel) idoc.get().getPayload()).getExample();
        assertTrue(idocExample, idocExample.contains("<Z1ADDR"));
    }

    @Test
    public void transactionCommitsTheCallsOfItsEndpoints() throws Exception
    {
        SapTransactionFactoryRegistrator registrator = new SapTransactionFactoryRegistrator();
        registrator.setMuleContext(context);
        registrator.initialise();
        TransactionFactory factory = context.getTransactionFactoryManager().getTransactionFactoryFor(SapJcoClient.class);
        assertTrue(factory instanceof SapTransactionFactory);

        Transaction tx = factory.beginTransaction(context);
        DefaultEndpoint endpoint = SapSystemFixture.endpoint(connector,
            "sap://function?functionName=Z_GET_CUSTOMER&xmlVersion=2&outputXml=true&rfcType=srfc&bapiTransaction=true", context);
        endpoint.setTransactionConfig(new TransactionConfig()
        {
            public boolean isTransacted() { return true; }
            public byte getAction() { return ACTION_BEGIN_OR_JOIN; }
            public int getTimeout() { return 30000; }
        });
        MessageDispatcher dispatcher = new SapMessageDispatcherFactory().create(endpoint);
        dispatcher.process(TestHost.event(context, REQUEST));
        dispatcher.process(TestHost.event(context, REQUEST));
        assertEquals("[Z_GET_CUSTOMER, Z_GET_CUSTOMER]", sap.getCalls().toString());
        tx.commit();
        assertEquals("[Z_GET_CUSTOMER, Z_GET_CUSTOMER, BAPI_TRANSACTION_COMMIT]", sap.getCalls().toString());
        assertNull(TransactionCoordination.getInstance().getTransaction());

        registrator.dispose();
        assertNull(context.getTransactionFactoryManager().getTransactionFactoryFor(SapJcoClient.class));
    }

    @Test
    public void xmlRequestDefinitionBecomesAnEndpointProperty() throws Exception
    {
        Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder()
            .parse(new InputSource(new StringReader("<definition name=\"ignored\"><![CDATA[" + REQUEST + "]]></definition>")))
            .getDocumentElement();
        GenericBeanDefinition endpoint = new GenericBeanDefinition();
        new XmlRequestDefinitionParser("definition").parse(element, new ParserContext(null, null, endpoint));
        Map<?, ?> properties = (Map<?, ?>) endpoint.getPropertyValues().get("properties");
        assertEquals(REQUEST, properties.get("definition"));
        assertEquals(1, properties.size());
    }

    @Test
    public void inboundFunctionCallIsHandedToTheFlowAndRepeatedTransactionIsNotProcessedTwice() throws Exception
    {
        AtomicInteger flowCalls = new AtomicInteger();
        MuleObjectStoreIdStore<String> tids = new MuleObjectStoreIdStore<>();
        SapMessageReceiver receiver = SapExamples.customerReceiver(context, connector, tids, call -> {
            flowCalls.incrementAndGet();
            assertTrue(String.valueOf(call), String.valueOf(call).contains("<CUSTOMERNO>4711</CUSTOMERNO>"));
        });
        try
        {
            DefaultServer server = sap.server("MULE_CUSTOMERS");
            JCoFunction call = sap.newFunction("Z_GET_CUSTOMER");
            call.getImportParameterList().setValue("CUSTOMERNO", "4711");
            String tid = DefaultServer.newTid();
            server.call(call, tid);
            assertEquals("Grace Hopper", call.getExportParameterList().getStructure("CUSTOMER").getString("NAME"));
            assertTrue(tids.contains(tid));

            JCoFunction repeated = sap.newFunction("Z_GET_CUSTOMER");
            repeated.getImportParameterList().setValue("CUSTOMERNO", "4711");
            server.call(repeated, tid);
            assertEquals(1, flowCalls.get());

            server.confirm(tid);
            assertTrue(!tids.contains(tid));
        }
        finally
        {
            receiver.stop();
            receiver.dispose();
        }
    }

    @Test
    public void inboundIDocIsHandedToTheFlow() throws Exception
    {
        List<String> received = new java.util.ArrayList<>();
        DefaultEndpoint endpoint = SapSystemFixture.endpoint(connector, "sap://idoc?xmlVersion=2&outputXml=true&rfcType=trfc"
            + "&jcoGwHost=" + SapSystemFixture.HOST + "&jcoGwService=sapgw00&jcoProgramId=MULE_IDOCS", context);
        endpoint.setExchangePattern(MessageExchangePattern.ONE_WAY);
        SapMessageReceiver receiver = new SapMessageReceiver(connector, null, endpoint);
        receiver.setListener(event -> {
            received.add((String) event.getMessage().getPayload());
            return event;
        });
        receiver.connect();
        receiver.start();
        try
        {
            IDocDocument idoc = JCoIDoc.getIDocFactory().createIDocDocument(sap.getIDocSystem(), "ZCUSTIDOC01", null, null, null);
            idoc.getRootSegment().addChild("Z1CUST").setValue("NAME", "Ada Lovelace");
            JCoIDocDocumentList list = new JCoIDocDocumentList("ZCUSTIDOC01");
            list.add(idoc);
            ((DefaultJCoIDocServer) sap.server("MULE_IDOCS")).receive(list, DefaultServer.newTid());
            assertEquals(1, received.size());
            assertTrue(received.get(0), received.get(0).contains("<NAME>Ada Lovelace</NAME>"));
        }
        finally
        {
            receiver.stop();
            receiver.dispose();
        }
    }
}

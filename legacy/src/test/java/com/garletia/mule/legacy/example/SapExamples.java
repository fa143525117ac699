package com.garletia.mule.legacy.example;

import com.garletia.mule.legacy.TestHost;
import com.garletia.mule.transport.sap.SapConnector;
import com.garletia.mule.transport.sap.SapMessageDispatcherFactory;
import com.garletia.mule.transport.sap.SapMessageReceiver;
import com.garletia.mule.transport.sap.SapObject;
import com.garletia.mule.transport.sap.SapType;
import com.garletia.mule.transport.sap.jco3.xml.MetaDataScope;
import com.garletia.mule.transport.sap.store.MuleObjectStoreIdStore;
import com.garletia.mule.transport.sap.transformers.SapObjectToXml;
import com.garletia.mule.transport.sap.transformers.XmlToSapFunction;
import com.garletia.mule.transport.sap.transformers.XmlToSapIDoc;
import com.sap.conn.idoc.IDocDocumentList;
import com.sap.conn.jco.JCoFunction;
import com.sap.conn.jco.rt.SapSystem;
import com.sap.conn.jco.server.DefaultServer;

import java.util.List;
import java.util.function.Consumer;

import org.mule.DefaultMuleContext;
import org.mule.RequestContext;
import org.mule.api.MuleEvent;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.processor.MessageProcessor;
import org.mule.common.Result;
import org.mule.common.metadata.MetaData;
import org.mule.common.metadata.MetaDataKey;
import org.mule.common.metadata.XmlMetaDataModel;
import org.mule.endpoint.DefaultEndpoint;
import org.mule.transformer.AbstractMessageTransformer;

/**
 * The SAP transport (076/077) doing what the host would do: a connector and endpoints as an application's
 * configuration makes them, events made from the arguments, against the in-memory SAP system of stubs/jco
 * (SapSystemFixture). There is no license here: every run first shows the connector refusing to initialise,
 * then runs the job from just behind that check.
 *
 *   function CUSTOMERNO      XmlToSapFunction, dispatcher, SapObjectToXml
 *   idoc NAME CITY           XmlToSapIDoc, dispatcher; prints the IDoc the SAP system received
 *   search PATTERN           connector search of functions, and the metadata of the first function found
 *   inbound CUSTOMERNO       the SAP system calls Z_GET_CUSTOMER on the receiver's RFC server twice in one tRFC
 */
public final class SapExamples
{
    private SapExamples()
    {
    }

    public static void main(String[] args) throws Exception
    {
        DefaultMuleContext context = TestHost.context("sap-example");
        SapSystem sap = SapSystemFixture.start();
        SapConnector connector = SapSystemFixture.connector(context);
        try
        {
            connector.initialise();
            System.out.println("connector initialised");
        }
        catch (InitialisationException e)
        {
            System.out.println("connector refused: " + e.getCause());
        }
        try
        {
            switch (args[0])
            {
                case "function":
                    function(context, connector, args[1]);
                    break;
                case "idoc":
                    idoc(context, connector, sap, args[1], args[2]);
                    break;
                case "search":
                    search(connector, args[1]);
                    break;
                case "inbound":
                    inbound(context, connector, sap, args[1]);
                    break;
                default:
                    throw new IllegalArgumentException("function | idoc | search | inbound");
            }
        }
        finally
        {
            connector.doDispose();
        }
    }

    public static Object transform(AbstractMessageTransformer transformer, MuleEvent event, DefaultMuleContext context) throws Exception
    {
        transformer.setMuleContext(context);
        RequestContext.setEvent(event);
        return transformer.transform(event.getMessage());
    }

    private static void function(DefaultMuleContext context, SapConnector connector, String customerNo) throws Exception
    {
        XmlToSapFunction toFunction = new XmlToSapFunction();
        toFunction.setXmlVersion(2);
        String request = "<Z_GET_CUSTOMER><import><CUSTOMERNO>" + customerNo + "</CUSTOMERNO></import></Z_GET_CUSTOMER>";
        SapObject function = (SapObject) transform(toFunction, TestHost.event(context, request), context);
        MuleEvent reply = new SapMessageDispatcherFactory()
            .create(SapSystemFixture.endpoint(connector, "sap://function?functionName=Z_GET_CUSTOMER&xmlVersion=2", context))
            .process(TestHost.event(context, function));
        SapObjectToXml toXml = new SapObjectToXml();
        toXml.setXmlVersion(2);
        System.out.println(transform(toXml, reply, context));
    }

    private static void idoc(DefaultMuleContext context, SapConnector connector, SapSystem sap, String name, String city) throws Exception
    {
        String xml = "<ZCUSTIDOC01><IDOC BEGIN=\"1\"><EDI_DC40 SEGMENT=\"1\"><MESTYP>ZCUST</MESTYP></EDI_DC40>"
            + "<Z1CUST SEGMENT=\"1\"><CUSTOMERNO>4711</CUSTOMERNO><NAME>" + name + "</NAME>"
            + "<Z1ADDR SEGMENT=\"1\"><CITY>" + city + "</CITY></Z1ADDR></Z1CUST></IDOC></ZCUSTIDOC01>";
        SapObject idoc = (SapObject) transform(new XmlToSapIDoc(), TestHost.event(context, xml), context);
        new SapMessageDispatcherFactory()
            .create(SapSystemFixture.endpoint(connector, "sap://idoc?xmlVersion=2", context))
            .process(TestHost.event(context, idoc));
        IDocDocumentList received = sap.getReceivedIDocs().get(0);
        SapObjectToXml toXml = new SapObjectToXml();
        System.out.println("SAP received: " + transform(toXml, TestHost.event(context, new SapObject(received, SapType.IDOC)), context));
    }

    private static void search(SapConnector connector, String pattern)
    {
        Result<List<MetaDataKey>> found = connector.search("function", pattern);
        System.out.println("search " + pattern + ": " + found.getStatus() + " " + (found.get() == null ? found.getMessage() : ""));
        if (found.get() != null)
        {
            for (MetaDataKey key : found.get())
            {
                System.out.println("  " + key.getId() + " - " + key.getDisplayName());
            }
            if (!found.get().isEmpty())
            {
                Result<MetaData> metaData = connector.getMetaData(SapType.FUNCTION, found.get().get(0).getId(), 2, null, true, MetaDataScope.BOTH);
                System.out.println(((XmlMetaDataModel) metaData.get().getPayload()).getExample());
            }
        }
    }

    /** The flow of the inbound examples: shows the call to the observer, answers with a customer made into the function's response. */
    public static MessageProcessor customerFlow(DefaultMuleContext context, Consumer<Object> observer)
    {
        return event -> {
            observer.accept(event.getMessage().getPayload());
            event.getMessage().setPayload("<Z_GET_CUSTOMER><export><CUSTOMER><NAME>Grace Hopper</NAME><CITY>Arlington</CITY></CUSTOMER></export></Z_GET_CUSTOMER>");
            XmlToSapFunction response = new XmlToSapFunction();
            response.setXmlVersion(2);
            try
            {
                event.getMessage().setPayload(transform(response, event, context));
            }
            catch (Exception e)
            {
                throw new org.mule.api.DefaultMuleException(e);
            }
            return event;
        };
    }

    /**
     * A started tRFC receiver of program MULE_CUSTOMERS's Z_GET_CUSTOMER calls, handing them to customerFlow; the
     * transaction ids go to tids, an object store of the application.
     */
    public static SapMessageReceiver customerReceiver(DefaultMuleContext context, SapConnector connector, MuleObjectStoreIdStore<String> tids,
                                                      Consumer<Object> observer) throws Exception
    {
        tids.setStore(context.getObjectStoreManager().<org.mule.api.store.ObjectStore<String>>getObjectStore("sap-tids"));
        DefaultEndpoint endpoint = SapSystemFixture.endpoint(connector, "sap://function?functionName=Z_GET_CUSTOMER&xmlVersion=2&outputXml=true"
            + "&rfcType=trfc&jcoGwHost=" + SapSystemFixture.HOST + "&jcoGwService=sapgw00&jcoProgramId=MULE_CUSTOMERS", context);
        endpoint.getProperties().put("tIdStore", tids);
        SapMessageReceiver receiver = new SapMessageReceiver(connector, null, endpoint);
        receiver.setListener(customerFlow(context, observer));
        receiver.connect();
        receiver.start();
        return receiver;
    }

    private static void inbound(DefaultMuleContext context, SapConnector connector, SapSystem sap, String customerNo) throws Exception
    {
        MuleObjectStoreIdStore<String> tids = new MuleObjectStoreIdStore<>();
        SapMessageReceiver receiver = customerReceiver(context, connector, tids, call -> System.out.println("flow got: " + call));
        try
        {
            DefaultServer server = sap.server("MULE_CUSTOMERS");
            String tid = DefaultServer.newTid();
            for (int attempt = 1; attempt <= 2; attempt++)
            {
                JCoFunction call = sap.newFunction("Z_GET_CUSTOMER");
                call.getImportParameterList().setValue("CUSTOMERNO", customerNo);
                server.call(call, tid);
                System.out.println("call " + attempt + " in tRFC " + tid + ": CUSTOMER.NAME = '"
                    + call.getExportParameterList().getStructure("CUSTOMER").getString("NAME") + "', tid stored: " + tids.contains(tid));
            }
            server.confirm(tid);
            System.out.println("confirmed, tid stored: " + tids.contains(tid));
        }
        finally
        {
            receiver.stop();
            receiver.dispose();
        }
    }
}

package com.garletia.mule.legacy.example;

import ca.uhn.hl7v2.model.Segment;

import com.garletia.mule.legacy.Hl7Host;
import com.garletia.mule.legacy.TestHost;
import com.garletia.mule.transport.epic.EpicBridgesExceptionStrategy;
import com.garletia.mule.transport.epic.EpicBridgesSSLConnector;
import com.garletia.mule.transport.epic.processors.EpicBridgesAckComponent;
import com.garletia.mule.transport.epic.processors.EpicBridgesProfileValidator;
import com.garletia.mule.transport.epic.util.EpicUtil;
import com.garletia.mule.transport.hl7.HL7Connector;
import com.garletia.mule.transport.hl7.HL7ExceptionStrategy;
import com.garletia.mule.transport.hl7.ProfileValidatorFilter;
import com.garletia.mule.transport.hl7.processors.HL7AckComponent;
import com.garletia.mule.transport.hl7.processors.HL7AppendSegment;
import com.garletia.mule.transport.hl7.transformers.HL7EncodingTransformer;

import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Collections;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.mule.DefaultMuleContext;
import org.mule.api.MessagingException;
import org.mule.api.MuleEvent;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.construct.Flow;
import org.mule.util.AttributeEvaluator;

/**
 * The README's examples of the HL7 and Epic transports. Each does the host's part: it builds the
 * connector and the flow's elements, listens on 127.0.0.1 and sends an ADT^A01 for the patient named by
 * the arguments over MLLP, printing what the flow saw and what came back.
 */
public final class Hl7Examples
{
    private static final DefaultMuleContext CONTEXT = TestHost.context("hl7-examples");

    public static void main(String[] args) throws Exception
    {
        Hl7Host.keepHapiFilesInTmp();
        switch (args.length == 0 ? "" : args[0])
        {
            case "hl7":
                receive(args[1], args[2]);
                break;
            case "process":
                process(args[1], args[2]);
                break;
            case "epic":
                epic(args[1], args[2], args[3], args[4]);
                break;
            default:
                System.out.println("usage: hl7 FAMILY GIVEN | process FAMILY GIVEN | epic KEYSTORE.p12 PASSWORD FAMILY GIVEN");
        }
    }

    private static String adt(String family, String given)
    {
        return "MSH|^~\\&|SENDAPP|SENDFAC|RECAPP|RECFAC|20261212101500||ADT^A01^ADT_A01|MSG00001|P|2.5.1\r"
               + "EVN|A01|20261212101500\r"
               + "PID|1||12345^^^HOSP^MR||" + family + "^" + given + "||19700101|M\r"
               + "PV1|1|I|WARD1^101^1\r";
    }

    /** The hl7 connector receives, its default inbound transformer sets hl7.* from MSH, ack-component answers. */
    private static void receive(String family, String given) throws Exception
    {
        HL7Connector connector = new HL7Connector(CONTEXT);
        connector.initialise();
        HL7AckComponent ack = new HL7AckComponent();
        ack.setAckCode("AA");
        ack.setValidation(new AttributeEvaluator("STRONG"));
        init(ack);
        ServerSocket server = connector.registerListener(Hl7Host.endpoint("hl7://127.0.0.1:0"), event -> {
            for (String name : new String[]{"hl7.messageType", "hl7.triggerEvent", "hl7.messageStructure", "hl7.fieldSeparator", "hl7.encodingCharacters", "hl7.defaultEncoding"})
            {
                System.out.println(name + " = " + event.getMessage().getInboundProperty(name));
            }
            return ack.process(event);
        });
        try
        {
            System.out.println("ACK: " + Hl7Host.exchange(server.getLocalPort(), adt(family, given)).replace('\r', '\n'));
        }
        finally
        {
            connector.dispose();
        }
    }

    /**
     * profile-validator-filter, then hl7('/PID-5-1') and hl7segment('/PID'), append-segment (an
     * NK1) and hl7-encoding-transformer to XML, in a flow; a message the profile rejects (an empty GIVEN,
     * "-", leaves the patient class out) goes to the flow's exception strategy, which answers with an AE
     * ACK; so does one the inbound transformer cannot parse ("?" leaves the version out), with an AR.
     */
    private static void process(String family, String given) throws Exception
    {
        HL7Connector connector = new HL7Connector(CONTEXT);
        connector.initialise();
        ProfileValidatorFilter filter = new ProfileValidatorFilter();
        filter.setProfile("Epic-ADT_A01.xml");
        HL7AppendSegment append = new HL7AppendSegment();
        append.setSegmentName("NK1");
        append.setRepetition("0");
        append.setSegment("NK1|1|" + family + "^ANNA|SPO");
        append.setValidation(new AttributeEvaluator("STRONG"));
        init(append);
        HL7EncodingTransformer toXml = new HL7EncodingTransformer();
        toXml.setHl7Encoding(new AttributeEvaluator("XML"));
        toXml.setValidation(new AttributeEvaluator("STRONG"));
        init(toXml);
        HL7ExceptionStrategy strategy = new HL7ExceptionStrategy();
        init(strategy);
        Flow flow = new Flow("process", CONTEXT);
        flow.setMessageProcessors(Collections.singletonList(event -> {
            if (!filter.accept(event.getMessage()))
            {
                System.out.println("rejected: " + event.getMessage().getInvocationProperty("HL7:ERR"));
                throw new MessagingException(event, new IllegalArgumentException("rejected by profile-validator-filter"));
            }
            Hl7Host.ElContext context = new Hl7Host.ElContext(CONTEXT, event.getMessage());
            System.out.println("hl7('/PID-5-1') = " + context.call("hl7", "/PID-5-1"));
            System.out.println("hl7segment('/PID') = " + encode((Segment) context.call("hl7segment", "/PID")));
            return toXml.process(append.process(event));
        }));
        flow.setExceptionListener(strategy);
        ServerSocket server = connector.registerListener(Hl7Host.endpoint("hl7://127.0.0.1:0"), flow);
        try
        {
            String message = "-".equals(given) ? adt(family, "").replace("PV1|1|I|", "PV1|1||")
                             : "?".equals(given) ? adt(family, "").replace("|P|2.5.1", "|P|") : adt(family, given);
            System.out.println("answer:\n" + Hl7Host.exchange(server.getLocalPort(), message).replace('\r', '\n'));
        }
        finally
        {
            connector.dispose();
        }
    }

    /**
     * The Epic SSL connector refuses to initialise without the epicbridges-connector entitlement;
     * from just behind that check its TLS listener receives over MLLP, the Epic inbound transformer and
     * profile validator run on the Epic v2.5.1 model, and the ACK (or the exception strategy's) goes back.
     */
    private static void epic(String keyStore, String password, String family, String given) throws Exception
    {
        EpicBridgesSSLConnector connector = new EpicBridgesSSLConnector(CONTEXT);
        connector.setKeyStore(keyStore);
        connector.setKeyStorePassword(password);
        connector.setKeyStoreType("PKCS12");
        connector.setServiceOverrides(Collections.singletonMap("inbound.transformer",
            "com.garletia.mule.transport.epic.transformers.EpicBridgesDefaultInboundTransformer"));
        try
        {
            connector.initialise();
        }
        catch (InitialisationException e)
        {
            System.out.println("epic-secure-connector refused: " + e.getCause());
        }
        EpicBridgesProfileValidator validator = new EpicBridgesProfileValidator();
        validator.setMessageType("ADT_A01");
        init(validator);
        EpicBridgesAckComponent ack = new EpicBridgesAckComponent();
        init(ack);
        EpicBridgesExceptionStrategy strategy = new EpicBridgesExceptionStrategy();
        init(strategy);
        ServerSocket server = connector.registerListener(Hl7Host.endpoint("hl7://127.0.0.1:0"), event -> {
            System.out.println("parsed as " + epicModelClass((String) event.getMessage().getPayload())
                               + ", hl7.triggerEvent = " + event.getMessage().getInboundProperty("hl7.triggerEvent"));
            MuleEvent validated = validator.process(event);
            if (validated.getMessage().getInvocationProperty("HL7:ERR") != null)
            {
                return strategy.handleException(new MessagingException(event, new IllegalArgumentException("invalid")), event);
            }
            return ack.process(validated);
        });
        KeyStore trust = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(keyStore))
        {
            trust.load(in, password.toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        try (Socket socket = ssl.getSocketFactory().createSocket("127.0.0.1", server.getLocalPort()))
        {
            String message = "-".equals(given) ? adt(family, "").replace("PV1|1|I|", "PV1|1||") : adt(family, given);
            System.out.println("answer over TLS:\n" + Hl7Host.exchange(socket, message).replace('\r', '\n'));
        }
        finally
        {
            connector.dispose();
        }
    }

    private static String epicModelClass(String er7)
    {
        try
        {
            return EpicUtil.createHapiContext().getGenericParser().parse(er7).getClass().getName();
        }
        catch (Exception e)
        {
            return "(unparsable: " + e.getMessage() + ")";
        }
    }

    private static String encode(Segment segment)
    {
        try
        {
            return segment.encode();
        }
        catch (Exception e)
        {
            return "(" + e.getMessage() + ")";
        }
    }

    private static <T extends MuleContextAware & Initialisable> void init(T component) throws Exception
    {
        component.setMuleContext(CONTEXT);
        component.initialise();
    }
}

package com.garletia.mule.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.model.Segment;

import com.garletia.mule.transport.hl7.HL7Connector;
import com.garletia.mule.transport.hl7.HL7ExceptionStrategy;
import com.garletia.mule.transport.hl7.HL7ValidationException;
import com.garletia.mule.transport.hl7.ProfileValidatorFilter;
import com.garletia.mule.transport.hl7.processors.HL7AckComponent;
import com.garletia.mule.transport.hl7.processors.HL7AppendSegment;
import com.garletia.mule.transport.hl7.processors.HL7CreateMessageComponent;
import com.garletia.mule.transport.hl7.processors.HL7DeleteSegment;
import com.garletia.mule.transport.hl7.transformers.HL7DefaultInboundTransformer;
import com.garletia.mule.transport.hl7.transformers.HL7EncodingTransformer;
import com.garletia.mule.transport.hl7.util.HL7FormatConverter;

import java.net.ServerSocket;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.DefaultMuleContext;
import org.mule.api.MessagingException;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.construct.Flow;
import org.mule.message.DefaultExceptionPayload;
import org.mule.util.AttributeEvaluator;

/**
 * The hl7 transport (072, 073): MLLP receive with the default inbound transformer and the ACK component,
 * and the message processing elements of its namespace.
 */
public class Hl7TestCase
{
    static final String ADT_A01 = "MSH|^~\\&|SENDAPP|SENDFAC|RECAPP|RECFAC|20261212101500||ADT^A01^ADT_A01|MSG00001|P|2.5.1\r"
                                  + "EVN|A01|20261212101500\r"
                                  + "PID|1||12345^^^HOSP^MR||DOE^JOHN^A||19700101|M\r"
                                  + "PV1|1|I|WARD1^101^1\r";

    private final DefaultMuleContext context = TestHost.context("hl7");
    private HL7Connector connector;

    @BeforeClass
    public static void hapiHome()
    {
        Hl7Host.keepHapiFilesInTmp();
    }

    @After
    public void stop()
    {
        if (connector != null)
        {
            connector.dispose();
        }
    }

    @Test
    public void receivesOverMllpSetsMshPropertiesAndAnswersWithAck() throws Exception
    {
        connector = new HL7Connector(context);
        connector.initialise();
        HL7AckComponent ack = ack("AA");
        AtomicReference<MuleMessage> received = new AtomicReference<>();
        ServerSocket socket = connector.registerListener(Hl7Host.endpoint("hl7://127.0.0.1:0"), event -> {
            received.set(event.getMessage());
            return ack.process(event);
        });

        String answer = Hl7Host.exchange(socket.getLocalPort(), ADT_A01);

        assertTrue(answer, answer.startsWith("MSH|^~\\&|RECAPP|RECFAC|SENDAPP|SENDFAC|"));
        assertTrue(answer, answer.contains("\rMSA|AA|MSG00001"));
        MuleMessage message = received.get();
        assertEquals("ADT", message.getInboundProperty("hl7.messageType"));
        assertEquals("A01", message.getInboundProperty("hl7.triggerEvent"));
        assertEquals("ADT_A01", message.getInboundProperty("hl7.messageStructure"));
        assertEquals("|", message.getInboundProperty("hl7.fieldSeparator"));
        assertEquals("^~\\&", message.getInboundProperty("hl7.encodingCharacters"));
        assertEquals("ER7", message.getInboundProperty("hl7.defaultEncoding"));
    }

    @Test
    public void connectorEncodingTurnsReceivedMessagesIntoXml() throws Exception
    {
        connector = new HL7Connector(context);
        connector.setHl7Encoding("XML");
        connector.initialise();
        HL7AckComponent ack = ack("AA");
        AtomicReference<Object> payload = new AtomicReference<>();
        ServerSocket socket = connector.registerListener(Hl7Host.endpoint("hl7://127.0.0.1:0"), event -> {
            payload.set(event.getMessage().getPayload());
            return ack.process(event);
        });

        String answer = Hl7Host.exchange(socket.getLocalPort(), ADT_A01);

        assertTrue(answer, answer.startsWith("<?xml") && answer.contains("<MSA.1>AA</MSA.1>"));
        assertTrue(payload.get().toString(), payload.get().toString().contains("<FN.1>DOE</FN.1>"));
    }

    @Test
    public void inboundTransformerConvertsWithLowercaseOrNoEncoding() throws Exception
    {
        HL7DefaultInboundTransformer toXml = new HL7DefaultInboundTransformer();
        toXml.setHl7encoding("xml");
        toXml.setMuleContext(context);
        Object xml = ((MuleMessage) toXml.transform(TestHost.event(context, ADT_A01).getMessage())).getPayload();
        assertTrue(xml.toString(), xml.toString().startsWith("<?xml") && xml.toString().contains("<FN.1>DOE</FN.1>"));

        HL7DefaultInboundTransformer none = new HL7DefaultInboundTransformer();
        none.setMuleContext(context);
        assertEquals(ADT_A01, ((MuleMessage) none.transform(TestHost.event(context, ADT_A01).getMessage())).getPayload());
    }

    @Test
    public void ackCarriesEachValidationErrorInItsOwnErrSegment() throws Exception
    {
        MuleEvent event = TestHost.event(context, ADT_A01);
        HL7Exception first = new HL7Exception("first problem");
        HL7Exception second = new HL7Exception("second problem");
        event.getMessage().setExceptionPayload(new DefaultExceptionPayload(new HL7ValidationException("Invalid message!", new HL7Exception[]{first, second})));

        String answer = (String) ack("AE").process(event).getMessage().getPayload();

        assertTrue(answer, answer.contains("\rMSA|AE|MSG00001\r"));
        assertEquals(answer, 2, answer.split("\rERR\\|").length - 1);
        assertTrue(answer, answer.contains("first problem") && answer.contains("second problem"));
    }

    @Test
    public void profileFilterAcceptsConformingMessageAndKeepsProblemsOfOthers()
    {
        ProfileValidatorFilter filter = new ProfileValidatorFilter();
        filter.setProfile("Epic-ADT_A01.xml");
        MuleMessage valid = TestHost.event(context, ADT_A01).getMessage();
        MuleMessage invalid = TestHost.event(context, ADT_A01.replace("PID|1||12345^^^HOSP^MR||DOE^JOHN^A|", "PID|1||||DOE^JOHN^A|")).getMessage();

        assertTrue(String.valueOf((Object) valid.getInvocationProperty("HL7:ERR")), filter.accept(valid));
        assertFalse(filter.accept(invalid));
        HL7ValidationException problems = invalid.getInvocationProperty("HL7:ERR");
        assertTrue(problems.getValidationErrorsAsString(), problems.getValidationErrorsAsString().contains("PID"));
    }

    @Test
    public void exceptionStrategyAnswersValidationProblemsWithAe() throws Exception
    {
        ProfileValidatorFilter filter = new ProfileValidatorFilter();
        filter.setProfile("Epic-ADT_A01.xml");
        MuleEvent event = TestHost.event(context, ADT_A01.replace("PV1|1|I|", "PV1|1||"));
        assertFalse(filter.accept(event.getMessage()));
        HL7ExceptionStrategy strategy = new HL7ExceptionStrategy();
        strategy.setMuleContext(context);
        strategy.initialise();

        String answer = (String) strategy.handleException(new MessagingException(event, new IllegalStateException("filtered")), event).getMessage().getPayload();

        assertTrue(answer, answer.contains("\rMSA|AE|MSG00001\r"));
    }

    @Test
    public void flowsExceptionStrategyAnswersUnparsableMessageWithAr() throws Exception
    {
        connector = new HL7Connector(context);
        connector.initialise();
        HL7ExceptionStrategy strategy = new HL7ExceptionStrategy();
        strategy.setMuleContext(context);
        strategy.initialise();
        Flow flow = new Flow("hl7", context);
        flow.setMessageProcessors(Collections.singletonList(ack("AA")));
        flow.setExceptionListener(strategy);
        ServerSocket socket = connector.registerListener(Hl7Host.endpoint("hl7://127.0.0.1:0"), flow);

        String answer = Hl7Host.exchange(socket.getLocalPort(), "MSH|^~\\&|A|B|C|D|20261212||ADT^A01|CTRL7|P|\rPID|1");

        assertTrue(answer, answer.startsWith("MSH|^~\\&|C|D|A|B|"));
        assertTrue(answer, answer.contains("\rMSA|AR|CTRL7|Unable to parse the incoming message; cause is: "));
    }

    @Test
    public void encodingTransformerConvertsEr7ToXmlAndBack() throws Exception
    {
        HL7EncodingTransformer toXml = encoding("XML");
        MuleEvent event = toXml.process(TestHost.event(context, ADT_A01));
        String xml = (String) event.getMessage().getPayload();
        assertTrue(xml, xml.startsWith("<?xml") && xml.contains("<MSH.10>MSG00001</MSH.10>"));

        String er7 = (String) encoding("ER7").process(event).getMessage().getPayload();

        assertEquals(ADT_A01, er7);
    }

    @Test
    public void createsAppendsAndDeletesSegments() throws Exception
    {
        HL7CreateMessageComponent create = new HL7CreateMessageComponent();
        create.setMessageType("ADT");
        create.setTriggerEvent("A01");
        create.setMuleContext(context);
        create.initialise();
        String created = (String) create.process(TestHost.event(context, "")).getMessage().getPayload();
        assertTrue(created, created.matches("MSH\\|\\^~\\\\&\\|+\\d+.*\\|\\|ADT\\^A01\\^ADT_A01\\|\\d+\\|P\\|2\\.5\\.1\r"));

        HL7AppendSegment append = new HL7AppendSegment();
        append.setSegmentName("NK1");
        append.setRepetition("1");
        append.setSegment("NK1|2|ROE^JANE|SPO");
        append.setValidation(new AttributeEvaluator("STRONG"));
        append.setMuleContext(context);
        append.initialise();
        String appended = (String) append.process(TestHost.event(context, ADT_A01.replace("PV1|", "NK1|1|DOE^JANE|SPO\rPV1|"))).getMessage().getPayload();
        assertTrue(appended, appended.contains("NK1|1|DOE^JANE|SPO\rNK1|2|ROE^JANE|SPO\rPV1|"));

        HL7DeleteSegment delete = new HL7DeleteSegment();
        delete.setSegmentName("NK1");
        delete.setRepetition("0");
        delete.setValidation(new AttributeEvaluator("STRONG"));
        delete.setMuleContext(context);
        delete.initialise();
        String deleted = (String) delete.process(TestHost.event(context, appended)).getMessage().getPayload();
        assertTrue(deleted, deleted.contains("\rNK1|2|ROE^JANE|SPO\r") && !deleted.contains("DOE^JANE"));
    }

    @Test
    public void processorsWithoutValidationSetHandleMessages() throws Exception
    {
        HL7AckComponent ack = new HL7AckComponent();
        ack.setAckCode("AA");
        ack.setMuleContext(context);
        ack.initialise();
        HL7AppendSegment append = new HL7AppendSegment();
        append.setSegmentName("NK1");
        append.setRepetition("0");
        append.setSegment("NK1|1|ROE^JANE|SPO");
        append.setMuleContext(context);
        append.initialise();
        HL7DeleteSegment delete = new HL7DeleteSegment();
        delete.setSegmentName("NK1");
        delete.setRepetition("0");
        delete.setMuleContext(context);
        delete.initialise();
        HL7EncodingTransformer toXml = new HL7EncodingTransformer();
        toXml.setHl7Encoding(new AttributeEvaluator("XML"));
        toXml.setMuleContext(context);
        toXml.initialise();

        String appended = (String) append.process(TestHost.event(context, ADT_A01)).getMessage().getPayload();
        String deleted = (String) delete.process(TestHost.event(context, appended)).getMessage().getPayload();
        String xml = (String) toXml.process(TestHost.event(context, deleted)).getMessage().getPayload();
        String answer = (String) ack.process(TestHost.event(context, ADT_A01)).getMessage().getPayload();

        assertTrue(appended, appended.contains("\rNK1|1|ROE^JANE|SPO\rPV1|"));
        assertEquals(ADT_A01, deleted);
        assertTrue(xml, xml.startsWith("<?xml") && xml.contains("<MSH.10>MSG00001</MSH.10>"));
        assertTrue(answer, answer.contains("\rMSA|AA|MSG00001"));
    }

    @Test
    public void toXmlWithValidationOffEncodesMessageBreakingTheRules() throws Exception
    {
        // one ORDER_DETAIL holding two of its choices (OBR and RXO)
        String orm = "MSH|^~\\&|SENDAPP|SENDFAC|RECAPP|RECFAC|20261212101500||ORM^O01^ORM_O01|MSG00002|P|2.5.1\r"
                     + "PID|1||12345^^^HOSP^MR||DOE^JOHN\rORC|NW|1\rOBR|1|1\rRXO|1\r";

        String xml = HL7FormatConverter.toXML(orm, false);

        assertTrue(xml, xml.contains("<OBR.1>1</OBR.1>") && xml.contains("<RXO.1>"));
    }

    @Test
    public void registeredTerserFunctionsReadAndSetFieldsAndSegments() throws Exception
    {
        Hl7Host.ElContext el = new Hl7Host.ElContext(context, TestHost.event(context, ADT_A01).getMessage());

        assertEquals("DOE", el.call("hl7", "/PID-5-1"));
        Message changed = (Message) el.call("hl7", "/PID-5-2", "JACK");
        assertEquals("PID|1||12345^^^HOSP^MR||DOE^JACK^A||19700101|M", ((Segment) changed.get("PID")).encode());
        assertEquals("PV1|1|I|WARD1^101^1", ((Segment) el.call("hl7segment", "/PV1")).encode());
    }

    private HL7AckComponent ack(String code) throws Exception
    {
        HL7AckComponent ack = new HL7AckComponent();
        ack.setAckCode(code);
        ack.setValidation(new AttributeEvaluator("STRONG"));
        ack.setMuleContext(context);
        ack.initialise();
        return ack;
    }

    private HL7EncodingTransformer encoding(String encoding) throws Exception
    {
        HL7EncodingTransformer transformer = new HL7EncodingTransformer();
        transformer.setHl7Encoding(new AttributeEvaluator(encoding));
        transformer.setValidation(new AttributeEvaluator("STRONG"));
        transformer.setMuleContext(context);
        transformer.initialise();
        return transformer;
    }
}

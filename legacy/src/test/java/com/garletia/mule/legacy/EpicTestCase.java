package com.garletia.mule.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import ca.uhn.hl7v2.model.Message;

import com.garletia.licm.LicenseKeyException;
import com.garletia.mule.transport.epic.EpicBridgesConnector;
import com.garletia.mule.transport.epic.EpicBridgesExceptionStrategy;
import com.garletia.mule.transport.epic.EpicBridgesSSLConnector;
import com.garletia.mule.transport.epic.EpicBridgesValidationException;
import com.garletia.mule.transport.epic.config.EpicBridgesNamespaceHandler;
import com.garletia.mule.transport.epic.processors.EpicBridgesAckComponent;
import com.garletia.mule.transport.epic.processors.EpicBridgesAppendSegment;
import com.garletia.mule.transport.epic.processors.EpicBridgesCreateMessageComponent;
import com.garletia.mule.transport.epic.processors.EpicBridgesDeleteSegment;
import com.garletia.mule.transport.epic.processors.EpicBridgesProfileValidator;
import com.garletia.mule.transport.epic.transformers.EpicBridgesEncodingTransformer;
import com.garletia.mule.transport.epic.util.EpicUtil;
import com.garletia.mule.transport.hl7.config.Hl7NamespaceHandler;

import java.io.File;
import java.io.FileInputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.security.KeyStore;
import java.util.Collections;
import java.util.concurrent.atomic.AtomicReference;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mule.DefaultMuleContext;
import org.mule.api.MessagingException;
import org.mule.api.MuleEvent;
import org.mule.api.MuleMessage;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.util.AttributeEvaluator;

/**
 * The Epic Bridges transport (070) with the custom v2.5.1 model (026). Without the "epicbridges-connector"
 * entitlement the connectors refuse to initialise; everything else runs from just behind that check.
 */
public class EpicTestCase
{
    @ClassRule
    public static final TemporaryFolder folder = new TemporaryFolder();

    private static final String ADT_A01 = Hl7TestCase.ADT_A01.replace("PV1|1|I|WARD1^101^1\r", "ZPD|Irish|MyChart\rPV1|1|I|WARD1^101^1\rZPV|X^Y|Z\r");

    private final DefaultMuleContext context = TestHost.context("epic");

    @BeforeClass
    public static void hapiHome()
    {
        Hl7Host.keepHapiFilesInTmp();
    }

    @Test
    public void connectorsRefuseToInitialiseWithoutEntitlement() throws Exception
    {
        InitialisationException refused = assertThrows(InitialisationException.class, () -> new EpicBridgesConnector(context).initialise());
        assertTrue(String.valueOf(refused.getCause()), refused.getCause() instanceof LicenseKeyException);
        assertThrows(InitialisationException.class, () -> new EpicBridgesSSLConnector(context).initialise());
    }

    @Test
    public void namespaceHandlersAreNotBuiltWithoutLicense()
    {
        assertThrows(RuntimeException.class, EpicBridgesNamespaceHandler::new);
        assertThrows(RuntimeException.class, Hl7NamespaceHandler::new);
    }

    @Test
    public void sslConnectorAnswersOverMllpFromBehindTheCheck() throws Exception
    {
        File keyStore = keyStore();
        EpicBridgesSSLConnector connector = new EpicBridgesSSLConnector(context);
        connector.setKeyStore(keyStore.getPath());
        connector.setKeyStorePassword("secret");
        connector.setKeyStoreType("PKCS12");
        connector.setServiceOverrides(Collections.singletonMap("inbound.transformer",
            "com.garletia.mule.transport.epic.transformers.EpicBridgesDefaultInboundTransformer"));
        assertThrows(InitialisationException.class, connector::initialise);

        EpicBridgesProfileValidator validator = validator("ADT_A01");
        EpicBridgesAckComponent ack = new EpicBridgesAckComponent();
        ack.setMuleContext(context);
        ack.initialise();
        AtomicReference<MuleMessage> received = new AtomicReference<>();
        ServerSocket server = connector.registerListener(Hl7Host.endpoint("hl7://127.0.0.1:0"), event -> {
            received.set(event.getMessage());
            return ack.process(validator.process(event));
        });
        try (Socket socket = clientContext(keyStore).getSocketFactory().createSocket("127.0.0.1", server.getLocalPort()))
        {
            String answer = Hl7Host.exchange(socket, Hl7TestCase.ADT_A01);

            assertTrue(answer, answer.contains("\rMSA|AA|MSG00001"));
        }
        finally
        {
            connector.dispose();
        }
        assertEquals("A01", received.get().getInboundProperty("hl7.triggerEvent"));
        assertNull(received.get().getInvocationProperty("HL7:ERR"));
    }

    @Test
    public void customModelParsesEr7AndXmlWithoutNamespaceIntoEpicClasses() throws Exception
    {
        Message er7 = EpicUtil.createHapiContext().getGenericParser().parse(ADT_A01);
        assertEquals(com.garletia.mule.epic.v251.message.ADT_A01.class, er7.getClass());
        com.garletia.mule.epic.v251.message.ADT_A01 adt = (com.garletia.mule.epic.v251.message.ADT_A01) er7;
        assertEquals("DOE", adt.getPID().getPatientName(0).getFamilyName().getSurname().getValue());
        assertEquals("Irish", adt.getZPD().getPatientAncestry().getValue());
        assertEquals("ZPV|X^Y|Z", adt.getZPV().encode());

        String xml = EpicUtil.createHapiContextNoValidation().getXMLParser().encode(er7).replace(" xmlns=\"urn:hl7-org:v2xml\"", "");
        Message fromXml = EpicUtil.createHapiContextNoValidation().getGenericParser().parse(xml);
        assertEquals(com.garletia.mule.epic.v251.message.ADT_A01.class, fromXml.getClass());
        assertEquals("MyChart", ((com.garletia.mule.epic.v251.message.ADT_A01) fromXml).getZPD().getPreferredCommunicaitonMethod().getValue());
    }

    @Test
    public void converterParsesXmlWithTheContextsModelClasses() throws Exception
    {
        String xml = EpicUtil.createHapiContextNoValidation().getXMLParser().encode(EpicUtil.createHapiContext().getGenericParser().parse(ADT_A01));
        Message fromXml = com.garletia.mule.transport.epic.util.HL7FormatConverter.toHAPIMessage(xml, EpicUtil.createHapiContextNoValidation());
        assertEquals(com.garletia.mule.epic.v251.message.ADT_A01.class, fromXml.getClass());
    }

    @Test
    public void profileValidatorKeepsProblemsAndExceptionStrategyAnswersAe() throws Exception
    {
        MuleEvent event = validator("ADT_A01").process(TestHost.event(context, ADT_A01.replace("|DOE^JOHN^A|", "||")));
        EpicBridgesValidationException problems = event.getMessage().getInvocationProperty("HL7:ERR");
        assertTrue(problems.getValidationErrorsAsString(), problems.getValidationErrorsAsString().contains("PID"));

        EpicBridgesExceptionStrategy strategy = new EpicBridgesExceptionStrategy();
        strategy.setMuleContext(context);
        strategy.initialise();
        String answer = (String) strategy.handleException(new MessagingException(event, new IllegalStateException("invalid")), event).getMessage().getPayload();

        assertTrue(answer, answer.contains("\rMSA|AE|MSG00001\r"));
    }

    @Test
    public void profileValidatorWithoutMessageTypeFails() throws Exception
    {
        MessagingException failed = assertThrows(MessagingException.class, () -> validator("").process(TestHost.event(context, ADT_A01)));
        assertTrue(failed.getCause() instanceof EpicBridgesValidationException);
    }

    @Test
    public void createsAppendsDeletesAndConvertsMessages() throws Exception
    {
        EpicBridgesCreateMessageComponent create = new EpicBridgesCreateMessageComponent();
        create.setMessageType("ORU");
        create.setTriggerEvent("R01");
        create.setMuleContext(context);
        create.initialise();
        String created = (String) create.process(TestHost.event(context, "")).getMessage().getPayload();
        assertTrue(created, created.contains("|ORU^R01^ORU_R01|"));

        EpicBridgesAppendSegment append = new EpicBridgesAppendSegment();
        append.setSegmentName("ZPD");
        append.setRepetition("0");
        append.setSegment("ZPD|Irish");
        append.setNonStandard(true);
        append.setMuleContext(context);
        append.initialise();
        String appended = (String) append.process(TestHost.event(context, Hl7TestCase.ADT_A01)).getMessage().getPayload();
        assertTrue(appended, appended.endsWith("PV1|1|I|WARD1^101^1\rZPD|Irish\r"));

        EpicBridgesDeleteSegment delete = new EpicBridgesDeleteSegment();
        delete.setSegmentName("ZPD");
        delete.setRepetition("*");
        delete.setMuleContext(context);
        delete.initialise();
        String deleted = (String) delete.process(TestHost.event(context, ADT_A01)).getMessage().getPayload();
        assertTrue(deleted, !deleted.contains("Irish"));

        EpicBridgesEncodingTransformer toXml = new EpicBridgesEncodingTransformer();
        toXml.setHl7Encoding(new AttributeEvaluator("XML"));
        toXml.setMuleContext(context);
        toXml.initialise();
        String xml = (String) toXml.process(TestHost.event(context, ADT_A01)).getMessage().getPayload();
        assertTrue(xml, xml.contains("<ZPD.1>Irish</ZPD.1>"));
    }

    private EpicBridgesProfileValidator validator(String messageType) throws Exception
    {
        EpicBridgesProfileValidator validator = new EpicBridgesProfileValidator();
        validator.setMessageType(messageType);
        validator.setMuleContext(context);
        validator.initialise();
        return validator;
    }

    private static File keyStore() throws Exception
    {
        File file = new File(folder.getRoot(), "epic.p12");
        if (!file.exists())
        {
            Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-alias", "epic",
                "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=127.0.0.1", "-validity", "2", "-storetype", "PKCS12",
                "-keystore", file.getPath(), "-storepass", "secret", "-keypass", "secret").inheritIO().start();
            assertEquals(0, keytool.waitFor());
        }
        return file;
    }

    private static SSLContext clientContext(File trustStore) throws Exception
    {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(trustStore))
        {
            ks.load(in, "secret".toCharArray());
        }
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(ks);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        return ssl;
    }
}

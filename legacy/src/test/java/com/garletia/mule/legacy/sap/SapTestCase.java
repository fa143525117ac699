package com.garletia.mule.legacy.sap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import com.garletia.licm.LicenseKeyException;
import com.garletia.mule.legacy.TestHost;
import com.garletia.mule.transport.sap.SapConnector;
import com.garletia.mule.transport.sap.SapMessageDispatcherFactory;
import com.sap.conn.jco.rt.SapSystem;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.mule.DefaultMuleContext;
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
        sap = SapSystemFixture.start();
        connector = SapSystemFixture.connector(context);
    }

    @After
    public void stopSap()
    {
        connector.doDispose();
        SapSystem.shutdown(SapSystemFixture.HOST);
    }

    @Test
    public void connectorRefusesToInitialiseWithoutEntitlement()
    {
        InitialisationException refused = assertThrows(InitialisationException.class, () -> connector.initialise());
        assertTrue(String.valueOf(refused.getCause()), refused.getCause() instanceof LicenseKeyException);
        assertEquals(false, connector.isSapLicensed());
    }

    @Test
    public void functionCallFromXmlReturnsXml() throws Exception
    {
        MessageDispatcher dispatcher = new SapMessageDispatcherFactory().create(
            SapSystemFixture.endpoint(connector, "sap://function?functionName=Z_GET_CUSTOMER&xmlVersion=2&outputXml=true", context));
        MuleEvent reply = dispatcher.process(TestHost.event(context,
            "<Z_GET_CUSTOMER><import><CUSTOMERNO>4711</CUSTOMERNO></import></Z_GET_CUSTOMER>"));
        String xml = (String) reply.getMessage().getPayload();
        System.out.println(xml);
        assertTrue(xml, xml.contains("<NAME>Ada Lovelace</NAME>"));
        assertEquals("[Z_GET_CUSTOMER]", sap.getCalls().toString());
    }
}

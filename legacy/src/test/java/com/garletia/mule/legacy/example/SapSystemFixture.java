package com.garletia.mule.legacy.example;

import com.garletia.mule.transport.sap.SapConnector;
import com.sap.conn.idoc.rt.SegmentMetaData;
import com.sap.conn.jco.AbapException;
import com.sap.conn.jco.JCoStructure;
import com.sap.conn.jco.JCoTable;
import com.sap.conn.jco.rt.FunctionTemplate;
import com.sap.conn.jco.rt.RecordMetaData;
import com.sap.conn.jco.rt.SapSystem;

import org.mule.MessageExchangePattern;
import org.mule.api.MuleContext;
import org.mule.endpoint.DefaultEndpoint;

/**
 * What the tests and examples set up as the SAP side: an in-memory SAP system (stubs/jco) with a customer
 * function, the search function the connector's search calls, an IDoc type, and a connector pointing at it.
 */
public final class SapSystemFixture
{
    /**
     * One name ties the pieces together: start() registers the system under it, connector() points
     * at it, stopSap shuts it down, and the inbound IDoc test uses it as gateway host.
     */
    public static final String HOST = "sap-stand-in";

    private SapSystemFixture()
    {
    }

    /**
     * Each call builds a fresh system, so functions a test defines (such as Z_STORE_FILE) are gone
     * for the next test once stopSap shuts it down.
     */
    public static SapSystem start()
    {
        // These credentials must match connector() below; the wrong-password test relies on any
        // other password failing this logon.
        final SapSystem sap = SapSystem.start(HOST).logon("MULE", "secret");
        final RecordMetaData customer = new RecordMetaData("ZCUSTOMER")
            .field("NAME", "CHAR", 30, "Customer name")
            .field("CITY", "CHAR", 20, "City");
        final RecordMetaData order = new RecordMetaData("ZORDER")
            .field("ORDERNO", "CHAR", 10, "Order number")
            .field("AMOUNT", "NUM", 8, "Amount");
        sap.define(new FunctionTemplate("Z_GET_CUSTOMER")
            .imports(new RecordMetaData("IMPORT").field("CUSTOMERNO", "CHAR", 10, "Customer number"))
            .exports(new RecordMetaData("EXPORT").structure("CUSTOMER", customer, "Customer data"))
            .tables(new RecordMetaData("TABLES").table("ORDERS", order, "Open orders").optional())
            .exception("NOT_FOUND", "Customer not found")
            .implementation(function -> {
                // Only customer 4711 exists. Any other number raises NOT_FOUND with the number in
                // the text, and the encoding test compares that whole message.
                String number = function.getImportParameterList().getString("CUSTOMERNO");
                if (!"4711".equals(number))
                {
                    throw new AbapException("NOT_FOUND", "Customer " + number + " not found");
                }
                JCoStructure c = function.getExportParameterList().getStructure("CUSTOMER");
                c.setValue("NAME", "Ada Lovelace");
                c.setValue("CITY", "London");
                JCoTable orders = function.getTableParameterList().getTable("ORDERS");
                // Exactly one order row, so rendered XML holds a single ORDERNO of A-1.
                orders.appendRow();
                orders.setValue("ORDERNO", "A-1");
                orders.setValue("AMOUNT", "120");
            }));
        // The search the connector's function search calls: FUNCNAME pattern in, FUNCTIONS (name, text) out.
        sap.define(new FunctionTemplate("RFC_FUNCTION_SEARCH")
            .imports(new RecordMetaData("IMPORT").field("FUNCNAME", "CHAR", 30, "Pattern").field("GROUPNAME", "CHAR", 26, "Group").optional()
                .field("LANGUAGE", "LANG", 1, "Language").optional())
            .tables(new RecordMetaData("TABLES").table("FUNCTIONS",
                new RecordMetaData("RFCFUNC").field("FUNCNAME", "CHAR", 30, "Name").field("GROUPNAME", "CHAR", 26, "Group")
                    .field("APPL", "CHAR", 1, "Application").field("HOST", "CHAR", 8, "Host").field("STEXT", "CHAR", 74, "Text"), "Found"))
            .exception("NO_FUNCTION_FOUND", "No function found")
            .implementation(function -> {
                // Only "*" becomes a regex wildcard, so "Z*" turns into "Z.*" and must match the
                // whole function name.
                String regex = function.getImportParameterList().getString("FUNCNAME").replace("*", ".*");
                JCoTable found = function.getTableParameterList().getTable("FUNCTIONS");
                // Sorted copy so rows come out in name order. With the functions defined here,
                // "Z*" matches Z_GET_CUSTOMER alone.
                for (String name : new java.util.TreeSet<>(sap.getFunctionNames()))
                {
                    if (name.matches(regex))
                    {
                        found.appendRow();
                        found.setValue("FUNCNAME", name);
                        found.setValue("STEXT", "Function " + name);
                    }
                }
                // An empty result is an ABAP exception, not an empty table.
                if (found.getNumRows() == 0)
                {
                    throw new AbapException("NO_FUNCTION_FOUND");
                }
            }));
        // BAPI transaction control, which the connector's transactions call on commit and rollback.
        for (String name : new String[] {"BAPI_TRANSACTION_COMMIT", "BAPI_TRANSACTION_ROLLBACK"})
        {
            // No-op bodies: the calls only have to succeed and show up in getCalls, where the
            // transaction test looks for the commit.
            sap.define(new FunctionTemplate(name)
                .imports(new RecordMetaData("IMPORT").field("WAIT", "CHAR", 1, "Wait").optional())
                .implementation(function -> { }));
        }
        // The IDoc tests navigate this tree by position: root, then Z1CUST, then Z1ADDR nested
        // under Z1CUST.
        sap.getIDocSystem().define(new SegmentMetaData("ZCUSTIDOC01", "Customer IDoc", true, 1, 1)
            .child(new SegmentMetaData("Z1CUST", "Customer segment", true, 1, 99)
                .field("CUSTOMERNO", "CHAR", 10, "Customer number")
                .field("NAME", "CHAR", 30, "Customer name")
                .child(new SegmentMetaData("Z1ADDR", "Address segment", false, 0, 1).field("CITY", "CHAR", 20, "City"))));
        return sap;
    }

    public static SapConnector connector(MuleContext context)
    {
        SapConnector connector = new SapConnector(context);
        connector.setName("sapConnector");
        // Host, user and password must match start(); the other settings are only passed through.
        connector.setJcoAsHost(HOST);
        connector.setJcoUser("MULE");
        connector.setJcoPasswd("secret");
        connector.setJcoClient("100");
        connector.setJcoSysnr("00");
        connector.setJcoLang("EN");
        return connector;
    }

    public static DefaultEndpoint endpoint(SapConnector connector, String address, MuleContext context)
    {
        DefaultEndpoint endpoint = new DefaultEndpoint(connector, address, context);
        endpoint.setName(address);
        // Defaults to request-response; the inbound IDoc test switches its endpoint to one-way.
        endpoint.setExchangePattern(MessageExchangePattern.REQUEST_RESPONSE);
        return endpoint;
    }
}

package com.garletia.mule.legacy;

import com.garletia.mule.transport.hl7.protocols.HL7Protocol;

import java.io.IOException;
import java.net.Socket;
import java.net.URI;
import java.util.HashMap;
import java.util.Map;

import org.mule.api.MuleContext;
import org.mule.api.MuleMessage;
import org.mule.api.el.ExpressionLanguageContext;
import org.mule.api.el.ExpressionLanguageExtension;
import org.mule.api.el.ExpressionLanguageFunction;
import org.mule.api.endpoint.EndpointURI;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.api.processor.MessageProcessor;
import org.mule.el.context.MessageContext;

/**
 * What the host does for the HL7 and Epic transports: inbound endpoints, the expression language
 * context the HL7 functions are declared in, and the sending side of an MLLP connection.
 */
public final class Hl7Host
{
    private Hl7Host()
    {
    }

    /** HAPI keeps its message ID counter (id_file) in hapi.home: the temporary folder here. */
    public static void keepHapiFilesInTmp()
    {
        if (System.getProperty("hapi.home") == null)
        {
            System.setProperty("hapi.home", System.getProperty("java.io.tmpdir"));
        }
    }

    public static InboundEndpoint endpoint(String address)
    {
        URI uri = URI.create(address);
        EndpointURI endpointURI = new EndpointURI()
        {
            public String getAddress()
            {
                return address;
            }

            public URI getUri()
            {
                return uri;
            }
        };
        return new InboundEndpoint()
        {
            public EndpointURI getEndpointURI()
            {
                return endpointURI;
            }

            public void setListener(MessageProcessor listener)
            {
            }
        };
    }

    /** Sends one message framed by MLLP on the socket and returns the answer. */
    public static String exchange(Socket socket, String message) throws IOException
    {
        HL7Protocol protocol = new HL7Protocol();
        protocol.write(socket.getOutputStream(), message);
        socket.getOutputStream().flush();
        return (String) protocol.read(socket.getInputStream());
    }

    public static String exchange(int port, String message) throws IOException
    {
        try (Socket socket = new Socket("127.0.0.1", port))
        {
            return exchange(socket, message);
        }
    }

    /**
     * An expression context over one message: the "message" variable and the functions the extensions
     * registered in the application declare.
     */
    public static class ElContext implements ExpressionLanguageContext
    {
        private final Map<String, Object> variables = new HashMap<>();
        private final Map<String, ExpressionLanguageFunction> functions = new HashMap<>();

        public ElContext(MuleContext muleContext, MuleMessage message)
        {
            variables.put("message", new MessageContext(message));
            for (ExpressionLanguageExtension extension : muleContext.getRegistry().lookupObjects(ExpressionLanguageExtension.class))
            {
                extension.configureContext(this);
            }
        }

        @SuppressWarnings("unchecked")
        public <T> T getVariable(String name)
        {
            return (T) variables.get(name);
        }

        public void declareFunction(String name, ExpressionLanguageFunction function)
        {
            functions.put(name, function);
        }

        public Object call(String function, Object... params)
        {
            return functions.get(function).call(params, this);
        }
    }
}

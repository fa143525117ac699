package com.garletia.mule.transport.hl7;

import com.garletia.mule.transport.hl7.protocols.HL7Protocol;
import com.garletia.mule.transport.hl7.transformers.HL7DefaultInboundTransformer;

import java.util.List;

import org.mule.api.MuleContext;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.api.transformer.Transformer;
import org.mule.transport.tcp.TcpConnector;

/**
 * The HL7 transport's connector: TCP with every message framed by the minimal lower layer protocol
 * (MLLP). Received messages go through the default inbound transformer, which this connector gives its
 * encoding and validation settings.
 */
public class HL7Connector extends TcpConnector
{
    /**
     * Returned by getProtocol, so this connector answers to endpoints using the "hl7" scheme.
     */
    public static final String HL7 = "hl7";

    /**
     * The encoding received messages are converted to: an HL7Encoding constant name.
     */
    private String hl7Encoding = HL7Encoding.ER7.toString();

    /**
     * On unless configured off; passed to each default inbound transformer.
     */
    private boolean enableValidation = true;

    public HL7Connector(MuleContext context)
    {
        super(context);
        // Set in the constructor, so every message this connector sends or receives uses the HL7
        // framing.
        this.setTcpProtocol(new HL7Protocol());
    }

    @Override
    public String getProtocol()
    {
        return HL7;
    }

    @Override
    public List<Transformer> getDefaultInboundTransformers(ImmutableEndpoint endpoint)
    {
        // Only HL7DefaultInboundTransformer instances get this connector's settings; other
        // transformers are returned unchanged.
        List<Transformer> transformers = super.getDefaultInboundTransformers(endpoint);
        if (transformers != null)
        {
            for (Transformer t : transformers)
            {
                if (t instanceof HL7DefaultInboundTransformer)
                {
                    ((HL7DefaultInboundTransformer) t).setHl7encoding(hl7Encoding);
                    ((HL7DefaultInboundTransformer) t).setEnableValidation(enableValidation);
                }
            }
        }
        // A null list from the TCP connector is returned as null.
        return transformers;
    }

    public String getHl7Encoding()
    {
        return hl7Encoding;
    }

    public void setHl7Encoding(String hl7Encoding)
    {
        // Stored as given; nothing here checks it against the HL7Encoding constants.
        this.hl7Encoding = hl7Encoding;
    }

    public boolean isEnableValidation()
    {
        return enableValidation;
    }

    public void setEnableValidation(boolean enableValidation)
    {
        this.enableValidation = enableValidation;
    }
}

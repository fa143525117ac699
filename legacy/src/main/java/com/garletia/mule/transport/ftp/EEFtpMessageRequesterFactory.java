/*
 * Gives the connector an EEFtpMessageRequester for each inbound endpoint, so requests use the
 * move-before-read behaviour.
 */
package com.garletia.mule.transport.ftp;

import org.mule.api.MuleException;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.api.transport.MessageRequester;
import org.mule.transport.AbstractMessageRequesterFactory;

public class EEFtpMessageRequesterFactory extends AbstractMessageRequesterFactory
{
    public MessageRequester create(InboundEndpoint endpoint) throws MuleException
    {
        return new EEFtpMessageRequester(endpoint);
    }
}

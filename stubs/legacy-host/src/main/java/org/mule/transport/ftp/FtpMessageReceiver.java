// Stand-in for the host FTP transport's org.mule.transport.ftp.FtpMessageReceiver: at each poll it lists the files of
// the endpoint's directory that listFiles accepts, reads each into a message (inbound property originalFilename),
// routes it to the listener and post-processes it (deletes it).
package org.mule.transport.ftp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleMessage;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.api.lifecycle.CreateException;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.transport.Connector;
import org.mule.api.transport.PropertyScope;

public class FtpMessageReceiver {
    protected transient Log logger = LogFactory.getLog(getClass());
    protected final FtpConnector connector;
    protected final FlowConstruct flowConstruct;
    protected final InboundEndpoint endpoint;
    protected final long frequency;
    private MessageProcessor listener;

    public FtpMessageReceiver(Connector connector, FlowConstruct flowConstruct, InboundEndpoint endpoint, long frequency) throws CreateException {
        this.connector = (FtpConnector) connector;
        this.flowConstruct = flowConstruct;
        this.endpoint = endpoint;
        this.frequency = frequency;
    }

    public void setListener(MessageProcessor listener) { this.listener = listener; }

    public InboundEndpoint getEndpoint() { return endpoint; }

    public void poll() throws Exception {
        FTPClient client = connector.createFtpClient(endpoint);
        try {
            for (FTPFile file : listFiles(client)) {
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                if (!client.retrieveFile(file.getName(), content)) {
                    throw new IOException("Failed to retrieve file " + file.getName() + ". Ftp error: " + client.getReplyCode());
                }
                MuleMessage message = new DefaultMuleMessage(content.toByteArray(), endpoint.getMuleContext());
                message.setProperty("originalFilename", file.getName(), PropertyScope.INBOUND);
                if (listener != null) {
                    listener.process(new DefaultMuleEvent(message, endpoint.getMuleContext(), flowConstruct, null, null, null, null, false));
                }
                postProcess(client, file, message);
            }
        } finally {
            connector.releaseFtp(client);
        }
    }

    /** The files (not directories) of the working directory that accept(file) lets through. */
    protected List<FTPFile> listFiles(FTPClient client) throws IOException {
        List<FTPFile> files = new ArrayList<>();
        for (FTPFile file : client.listFiles()) {
            if (file.isFile() && accept(file)) {
                files.add(file);
            }
        }
        return files;
    }

    protected boolean accept(FTPFile file) {
        return true;
    }

    protected void postProcess(FTPClient client, FTPFile file, MuleMessage message) throws Exception {
        if (!client.deleteFile(file.getName())) {
            throw new IOException("Failed to delete file " + file.getName() + ". Ftp error: " + client.getReplyCode());
        }
    }
}

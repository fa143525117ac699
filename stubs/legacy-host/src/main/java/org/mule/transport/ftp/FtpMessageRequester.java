// Stand-in for the host FTP transport's org.mule.transport.ftp.FtpMessageRequester: request() reads the first file of
// the endpoint's directory (after prepareFile), then post-processes it (deletes it); null when there is none.
package org.mule.transport.ftp;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleMessage;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.api.transport.MessageRequester;
import org.mule.api.transport.PropertyScope;

public class FtpMessageRequester implements MessageRequester {
    protected transient Log logger = LogFactory.getLog(getClass());
    protected final FtpConnector connector;
    private final InboundEndpoint endpoint;

    public FtpMessageRequester(InboundEndpoint endpoint) {
        this.endpoint = endpoint;
        this.connector = (FtpConnector) endpoint.getConnector();
    }

    public InboundEndpoint getEndpoint() { return endpoint; }

    public MuleMessage request(long timeout) throws Exception {
        FTPClient client = connector.createFtpClient(endpoint);
        try {
            for (FTPFile listed : client.listFiles()) {
                if (!listed.isFile()) {
                    continue;
                }
                FTPFile file = prepareFile(client, listed);
                ByteArrayOutputStream content = new ByteArrayOutputStream();
                if (!client.retrieveFile(file.getName(), content)) {
                    throw new IOException("Failed to retrieve file " + file.getName() + ". Ftp error: " + client.getReplyCode());
                }
                MuleMessage message = new DefaultMuleMessage(content.toByteArray(), endpoint.getMuleContext());
                message.setProperty("originalFilename", listed.getName(), PropertyScope.INBOUND);
                postProcess(client, file, message);
                return message;
            }
            return null;
        } finally {
            connector.releaseFtp(client);
        }
    }

    protected FTPFile prepareFile(FTPClient client, FTPFile file) throws IOException {
        return file;
    }

    protected void postProcess(FTPClient client, FTPFile file, MuleMessage message) throws Exception {
        if (!client.deleteFile(file.getName())) {
            throw new IOException("Failed to delete file " + file.getName() + ". Ftp error: " + client.getReplyCode());
        }
    }
}

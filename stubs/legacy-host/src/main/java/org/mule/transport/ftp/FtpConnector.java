// Stand-in for the host FTP transport's org.mule.transport.ftp.FtpConnector: opens commons-net clients on an
// endpoint's address (ftp://user:password@host:port/path), logged in, passive, binary, in the endpoint's directory.
package org.mule.transport.ftp;

import java.io.IOException;
import java.net.URI;

import org.apache.commons.net.ftp.FTP;
import org.apache.commons.net.ftp.FTPClient;
import org.mule.api.MuleContext;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.transport.AbstractConnector;
import org.mule.transport.file.ExpressionFilenameParser;
import org.mule.transport.file.FilenameParser;

public class FtpConnector extends AbstractConnector {
    private FilenameParser filenameParser = new ExpressionFilenameParser();
    private boolean streaming;
    private long pollingFrequency = 1000;

    public FtpConnector(MuleContext context) {
        super(context);
    }

    public String getProtocol() { return "ftp"; }

    public FTPClient createFtpClient(ImmutableEndpoint endpoint) throws IOException {
        URI uri = endpoint.getEndpointURI().getUri();
        FTPClient client = new FTPClient();
        client.connect(uri.getHost(), uri.getPort() < 0 ? FTP.DEFAULT_PORT : uri.getPort());
        String[] user = uri.getUserInfo() == null ? new String[] {"anonymous", ""} : uri.getUserInfo().split(":", 2);
        if (!client.login(user[0], user.length > 1 ? user[1] : "")) {
            client.disconnect();
            throw new IOException("Login failed for " + user[0] + ": " + client.getReplyString());
        }
        client.enterLocalPassiveMode();
        client.setFileType(FTP.BINARY_FILE_TYPE);
        String path = uri.getPath();
        if (path != null && !path.isEmpty() && !path.equals("/") && !client.changeWorkingDirectory(path)) {
            throw new IOException("Failed to change to directory " + path);
        }
        return client;
    }

    public void releaseFtp(FTPClient client) throws IOException {
        if (client.isConnected()) {
            client.logout();
            client.disconnect();
        }
    }

    public FilenameParser getFilenameParser() { return filenameParser; }
    public void setFilenameParser(FilenameParser filenameParser) { this.filenameParser = filenameParser; }
    public boolean isStreaming() { return streaming; }
    public void setStreaming(boolean streaming) { this.streaming = streaming; }
    public long getPollingFrequency() { return pollingFrequency; }
    public void setPollingFrequency(long pollingFrequency) { this.pollingFrequency = pollingFrequency; }
}

package com.garletia.mule.transport.ftp;

import java.io.IOException;
import java.text.MessageFormat;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.mule.api.MuleMessage;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.api.lifecycle.CreateException;
import org.mule.api.transport.Connector;
import org.mule.transport.ftp.FtpMessageReceiver;
import org.mule.util.StringUtils;

/**
 * <code>EEFtpMessageReceiver</code> is an FTP message receiver that can move
 * processed files to another directory instead of the default post-processing.
 */
public class EEFtpMessageReceiver extends FtpMessageReceiver
{
    /**
     * the sub-folder to move processed files to
     */
    private String moveToDir = "";

    /**
     * the template for the new filename with the original filename being
     * available to the template as a template argument.
     */
    private String moveToPattern = "";

    /**
     * The file age setting passed by the connector
     */
    private long fileAge = 0;

    /**
     * The move directory and pattern are kept here, but postProcess asks the connector whether
     * moving is on.
     */
    public EEFtpMessageReceiver(Connector connector, FlowConstruct flowConstruct,
                                InboundEndpoint endpoint, long frequency, String moveToDir, String moveToPattern,
                                long fileAge) throws CreateException
    {
        super(connector, flowConstruct, endpoint, frequency);
        this.moveToDir = moveToDir;
        this.moveToPattern = moveToPattern;
        this.fileAge = fileAge;
    }

    /**
     * Runs after a file's message has been received: the file is either moved or left to the
     * inherited handling.
     */
    @Override
    protected void postProcess(FTPClient client,
                               FTPFile file,
                               MuleMessage message) throws Exception
    {
        // The receiver must belong to an EEFtpConnector; any other connector fails with
        // ClassCastException.
        EEFtpConnector ftpConnector = (EEFtpConnector) connector;

        // When moving is on, the file is renamed into moveToDir relative to the client's working
        // directory. For example, "done" and "a.txt" give "done/a.txt".
        if (ftpConnector.shouldMoveFile())
        {
            String destinationFileName = file.getName();

            // A null or empty pattern keeps the remote name. Otherwise the connector's filename
            // parser builds the name from the received message.
            if (!StringUtils.isEmpty(moveToPattern))
            {
                destinationFileName = connector.getFilenameParser().getFilename(
                    message, moveToPattern);
            }

            // complete current file transfer before the rename
            if (connector.isStreaming())
            {
                // In streaming mode the data transfer is still open. The server's final reply must
                // be read before it accepts another command such as the rename.
                client.completePendingCommand();
            }

            // rename file
            if (!client.rename(file.getName(), moveToDir + "/" + destinationFileName))
            {
                // A false rename result becomes an IOException carrying the FTP reply code, so the
                // failure is not silently dropped.
                String msg = MessageFormat.format(
                    "Failed to rename file {0} to {1}. Ftp error: {2}",
                    file.getName(), moveToDir + "/" + destinationFileName,
                    client.getReplyCode());
                throw new IOException(msg);
            }
            logger.debug("Renamed processed file " + file.getName() + " to "
                + moveToDir + "/" + destinationFileName);
        }
        else
        {
            // With moving off, the inherited post-processing applies unchanged.
            super.postProcess(client, file, message);
        }
    }

    /**
     * Takes only files at least fileAge milliseconds old (by their listed time), so files still being written are
     * left for a later poll.
     */
    @Override
    protected boolean accept(FTPFile file)
    {
        // For example, with fileAge 60000 a file listed 45000 ms ago is skipped, and one listed
        // 60000 ms ago or earlier is taken.
        return fileAge <= 0 || System.currentTimeMillis() - file.getTimestamp().getTimeInMillis() >= fileAge;
    }
}

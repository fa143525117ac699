package com.garletia.mule.transport.ftp;

import org.mule.api.MuleContext;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.transport.ftp.FtpConnector;

/**
 * FTP connector whose receivers and requesters can move (and rename) a file after reading it instead of deleting it,
 * and whose receivers only take files older than the file age (milliseconds; 0 takes every file).
 */
public class EEFtpConnector extends FtpConnector
{
    private String moveToDirectory;
    private String moveToPattern;
    /**
     * In milliseconds; 0 or a negative value turns the receiver's age check off.
     */
    private long fileAge = 0;

    public EEFtpConnector(MuleContext context)
    {
        super(context);
    }

    /**
     * Files are moved when a directory to move them to is set.
     */
    public boolean shouldMoveFile()
    {
        return moveToDirectory != null;
    }

    public EEFtpMessageReceiver createReceiver(FlowConstruct flowConstruct, InboundEndpoint endpoint) throws Exception
    {
        // The receiver gets the move and age settings as they are now; later setter calls do not
        // reach receivers already created.
        return new EEFtpMessageReceiver(this, flowConstruct, endpoint, getPollingFrequency(), moveToDirectory, moveToPattern, fileAge);
    }

    public EEFtpMessageRequester createRequester(InboundEndpoint endpoint) throws Exception
    {
        // The cast requires the factory to produce an EEFtpMessageRequester.
        return (EEFtpMessageRequester) new EEFtpMessageRequesterFactory().create(endpoint);
    }

    public String getMoveToDirectory()
    {
        return moveToDirectory;
    }

    /**
     * Null turns moving off; any non-null value, even an empty string, turns it on.
     */
    public void setMoveToDirectory(String moveToDirectory)
    {
        this.moveToDirectory = moveToDirectory;
    }

    public String getMoveToPattern()
    {
        return moveToPattern;
    }

    public void setMoveToPattern(String moveToPattern)
    {
        this.moveToPattern = moveToPattern;
    }

    public long getFileAge()
    {
        return fileAge;
    }

    public void setFileAge(long fileAge)
    {
        this.fileAge = fileAge;
    }
}

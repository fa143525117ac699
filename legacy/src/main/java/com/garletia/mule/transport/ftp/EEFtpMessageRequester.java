/*
 * Requests single files from an FTP endpoint. When the connector is set to move files, each file
 * is renamed into the move-to directory before it is read, and the listing entry at the new
 * location is returned. prepareFile drives the move, using destinationFileName to build the new
 * name and retrieveFtpFile to find the moved entry. postProcess then skips the base
 * post-processing for moved files. When no move is configured, the file is returned unchanged and
 * the base post-processing runs as usual.
 */
package com.garletia.mule.transport.ftp;

import java.io.IOException;
import java.text.MessageFormat;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleMessage;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.api.transport.PropertyScope;
import org.mule.transport.ftp.FtpMessageRequester;

public class EEFtpMessageRequester extends FtpMessageRequester 
{
	public EEFtpMessageRequester(InboundEndpoint endpoint)
	{
		super(endpoint);
	}
	
	/**
     * If properties on the connectors are set, move the file before it is retrieved. 
     */
    protected FTPFile prepareFile(FTPClient client, FTPFile file) throws IOException
    {    
    	EEFtpConnector ftpConnector = (EEFtpConnector)connector;
    	if (ftpConnector.shouldMoveFile())
        {    
        	String moveToDir = ftpConnector.getMoveToDirectory();
        	// Falls back to the original file name when no move-to pattern is configured.
        	String destinationFileName = destinationFileName(file);        	 
        	String destinationFilePath = destinationFileName;
        	// With a null directory the file is only renamed where it already is, in the current
        	// working directory.
        	if (moveToDir != null)
            {
                destinationFilePath = moveToDir + "/" + destinationFileName;                
            } 
            if (!client.rename(file.getName(), destinationFilePath))
            {
                throw new IOException(MessageFormat.format(
                        "Failed to rename file {0} to {1}. Ftp error: {2}",
                        file.getName(), destinationFilePath, client.getReplyCode()));
            }
            logger.debug("Renamed processed file " + file.getName() + " to "
                    + destinationFilePath);
            // The listing is read again because the passed-in FTPFile still describes the old
            // name; this also leaves the client's working directory at moveToDir.
            return retrieveFtpFile(moveToDir, destinationFileName, client);
        }
        else
        {
            return file;
        }    
    }
    
    @Override 
    protected void postProcess(FTPClient client, FTPFile file, MuleMessage message)  throws Exception
    {
    	EEFtpConnector ftpConnector = (EEFtpConnector) connector;
        // A moved file needs nothing more here, since prepareFile already renamed it before
        // retrieval.
        if (!ftpConnector.shouldMoveFile())
            super.postProcess(client, file, message);
    }
    
    protected String destinationFileName(FTPFile file)
    {
    	EEFtpConnector ftpConnector = (EEFtpConnector)connector;
    	String destinationFileName = file.getName();
    	String moveToPattern = ftpConnector.getMoveToPattern();
    	if (moveToPattern != null)
    	{
    		// The pattern sees the source name only through the inbound "originalFilename"
    		// property of this otherwise empty message.
    		MuleMessage fileParserMessage= new DefaultMuleMessage(null, getEndpoint().getMuleContext());
    		fileParserMessage.setProperty("originalFilename", 
    				file.getName(), PropertyScope.INBOUND);
        	destinationFileName = ftpConnector.getFilenameParser().getFilename(
                        fileParserMessage, moveToPattern);
        }
    	return destinationFileName;
    	
    }
    
    private FTPFile retrieveFtpFile(String path, String fileName, FTPClient client) throws IOException
    {
        if (path != null )
        {
            if (!client.changeWorkingDirectory(path))
                throw new IOException("Failed to change to work dir " + path);            
        }
        
        // Matches names exactly and case-sensitively; a miss ends in IllegalStateException rather
        // than IOException.
        for (FTPFile file : client.listFiles())
        {
            if (file.getName().equals(fileName))
                return file;
        }
        throw new IllegalStateException("Did not find " + fileName + " in " + path);
    }
    
}

/*
 * Frames HL7 messages over a TCP stream with HAPI's minimal lower layer protocol reader and
 * writer. read builds a new reader on the given stream for each call and returns one message's
 * text. write sends either a Mule message's payload text or the object's own text. createResponse
 * wraps the socket's output so that replies also go through write.
 */
package com.garletia.mule.transport.hl7.protocols;

import ca.uhn.hl7v2.llp.HL7Reader;
import ca.uhn.hl7v2.llp.HL7Writer;
import ca.uhn.hl7v2.llp.LLPException;
import ca.uhn.hl7v2.llp.MinLLPReader;
import ca.uhn.hl7v2.llp.MinLLPWriter;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.SocketException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.ResponseOutputStream;
import org.mule.api.MuleMessage;
import org.mule.transport.tcp.TcpProtocol;
import org.mule.transport.tcp.protocols.ProtocolStream;

public class HL7Protocol implements TcpProtocol {

    /**
     * Passed to each ProtocolStream that createResponse builds.
     */
    public static final boolean STREAM_OK = false;

    private static final Log logger = LogFactory.getLog(HL7Protocol.class);

    /**
     * Read HL7Message with MinLLPReader. The reader implementation will return a string containing the content of a HL7
     * Message.
     *
     * @see MinLLPReader#getMessage()
     * @param is not null InputStream.
     */
    @Override
    public Object read(InputStream is) throws IOException {
        try {
            HL7Reader reader = new MinLLPReader(is);
            return reader.getMessage();
        } catch (LLPException e) {
            logger.info("Unable to read message: ", e);
            throw new IOException("Unable to read or parse HL7 Message!", e);
        } catch (SocketException se) {
            logger.warn(se.getMessage());
            return null;
        }
    }

    @Override
    public void write(OutputStream os, Object data) throws IOException {
        try{
            HL7Writer writer = new MinLLPWriter(os);
            //If the data is the ER7 representation already
            if (data instanceof MuleMessage){
                writer.writeMessage(((MuleMessage)data).getPayload().toString());
            }
            else{
                writer.writeMessage(data.toString());
            }

        }catch (LLPException e) {
            logger.info("Unable to write message: ", e);
            throw new IOException("Unable to write HL7 Message!", e);
        }
    }

    @Override
    public ResponseOutputStream createResponse(Socket socket) throws IOException {
        return new ResponseOutputStream(socket, new ProtocolStream(this, STREAM_OK, socket.getOutputStream()));
    }

}

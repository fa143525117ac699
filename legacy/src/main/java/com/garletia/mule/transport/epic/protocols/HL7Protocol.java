/*
 * Frames HL7 messages over TCP with minimal lower layer protocol. read unwraps one framed message
 * from the socket stream into a String. write wraps a payload's text in a frame. createResponse
 * sends replies back through write.
 */
package com.garletia.mule.transport.epic.protocols;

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

/**
 * TCP protocol that reads and writes HL7 messages using minimal lower layer
 * protocol framing.
 */
public class HL7Protocol implements TcpProtocol {

	/**
	 * Passed as the streamOk flag of the ProtocolStream built in createResponse.
	 */
	public static final boolean STREAM_OK = false;
	private static final Log LOG = LogFactory.getLog(HL7Protocol.class);

	public Object read(InputStream is) throws IOException {

		try {
			// A new MinLLPReader wraps the stream on every call, so no reader object is kept
			// between messages.
			HL7Reader reader = new MinLLPReader(is);
			return reader.getMessage();
		} catch (LLPException e) {
			LOG.info("Unable to read message: ", e);
			throw new IOException("Unable to read or parse HL7 Message!", e);
		} catch (SocketException se) {
			// SocketException is an IOException but not an LLPException, so a dropped connection
			// is logged and returned as a null message instead of being thrown.
			LOG.warn(se);
			return null;
		}
	}

	public void write(OutputStream os, Object data) throws IOException {
		try {
			
			HL7Writer writer = new MinLLPWriter(os);
			if (data instanceof MuleMessage) {
				// For a MuleMessage only the payload's toString text is framed, not the message
				// wrapper.
				writer.writeMessage(((MuleMessage) data).getPayload().toString());
			} else {
				writer.writeMessage(data.toString());
			}
		} catch (LLPException e) {
			LOG.info("Unable to write message: ", e);
			throw new IOException("Unable to write HL7 Message!", e);
		}
	}

	public ResponseOutputStream createResponse(Socket socket) throws IOException {
		return new ResponseOutputStream(socket, new ProtocolStream(this, STREAM_OK,
				socket.getOutputStream()));
	}

}

/*
 * Carries debugger requests and responses between two peers as Java-serialized objects over a pair
 * of byte streams, serving both the client and server roles. Each send takes a shared lock and
 * resets the object stream so every message is written in full. Each read casts the next object,
 * turning stream failures into exit messages and other failures into error messages. The input
 * side accepts only classes matched by a package filter.
 */
package com.garletia.mule.debugger.transport;

import com.garletia.mule.debugger.request.ErrorRequest;
import com.garletia.mule.debugger.request.ExitDebuggerRequest;
import com.garletia.mule.debugger.request.IDebuggerRequest;
import com.garletia.mule.debugger.response.ErrorResponse;
import com.garletia.mule.debugger.response.ExitDebuggerResponse;
import com.garletia.mule.debugger.response.IDebuggerResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SerializeDebuggerProtocol implements IClientDebuggerProtocol, IServerDebuggerProtocol {

    protected final static Logger LOGGER = LoggerFactory.getLogger(SerializeDebuggerProtocol.class);

    /**
     * The classes the protocol sends: its requests, responses, dtos and exception, with the JDK's value types,
     * collections and exceptions they hold; anything else from the peer is refused.
     */
    private static final ObjectInputFilter PROTOCOL_CLASSES = ObjectInputFilter.Config.createFilter(
            "com.garletia.mule.debugger.request.*;com.garletia.mule.debugger.response.*;"
            + "com.garletia.mule.debugger.dto.*;com.garletia.mule.debugger.exception.*;java.lang.*;java.util.*;!*");

    private ObjectInputStream input;
    private ObjectOutputStream output;
    /**
     * Held around every write so objects sent from different threads never interleave on the
     * shared output stream.
     */
    private final Lock singleSend = new ReentrantLock();

    public SerializeDebuggerProtocol(InputStream input, OutputStream output) throws IOException {
        // The output stream is built first because the ObjectInputStream constructor blocks until
        // it reads the peer's stream header.
        this.output = new ObjectOutputStream(output);
        this.input = new ObjectInputStream(input);
        // The filter is set before any read. A rejected class makes readObject throw
        // InvalidClassException, which is an IOException, so getResponse and getRequest treat it
        // like a closed stream.
        this.input.setObjectInputFilter(PROTOCOL_CLASSES);
    }

    @Override
    public void sendRequest(IDebuggerRequest request){
        try{
            singleSend.lock();
            // Clears the back-reference table so an object that was sent before and changed since
            // is written again in full, not as a handle to the old copy.
            this.output.reset();
            this.output.writeObject(request);
            this.output.flush();
        }catch(IOException ioException){
            // Send failures are only logged, and the caller gets no signal.
            LOGGER.error("Error when sending request", ioException);
        }finally{
            singleSend.unlock();
        }
    }

    @Override
    public IDebuggerResponse getResponse() {
        try {
            return (IDebuggerResponse) this.input.readObject();
        } catch (IOException e) {
            // Any IOException, including end of stream when the peer disconnects, ends the session
            // with an exit response.
            return new ExitDebuggerResponse();
        } catch (Exception e) {
            // Other failures, such as an unknown class or an object that is not a response, become
            // an error response that carries only the message.
            return new ErrorResponse(e.getMessage());
        }
    }

    @Override
    public IDebuggerRequest getRequest() {
        try {
            return (IDebuggerRequest) this.input.readObject();
        } catch (IOException e) {
            return new ExitDebuggerRequest();
        } catch (Exception e) {
            // Unlike getResponse, this passes on the whole exception rather than just its message.
            return new ErrorRequest(e);
        }
    }

    @Override
    public void sendResponse(IDebuggerResponse result){
        try{
            singleSend.lock();
            // Uses the same lock and reset as sendRequest, since both write to one output stream.
            this.output.reset();
            this.output.writeObject(result);
            this.output.flush();
        }catch(IOException ioException){
            LOGGER.error("Error when sending response", ioException);
        }finally{
            singleSend.unlock();
        }
    }

    @Override
    public void close() {
        try {
            // Each close is tried separately, so a failure closing the output still lets the input
            // close.
            this.output.close();
        } catch (IOException e) {
            LOGGER.error("Error when closing output stream", e);
        }
        try {
            this.input.close();
        } catch (IOException e) {
            LOGGER.error("Error when closing input stream", e);
        }
    }
}

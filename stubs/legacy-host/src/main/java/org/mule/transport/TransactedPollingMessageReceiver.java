// Stand-in for the older-generation host's org.mule.transport.TransactedPollingMessageReceiver: a receiver on an
// inbound endpoint whose poll() the host calls at each tick (frequency in the time unit). Its execution template runs
// the work in a local transaction bound to the thread, committed at the end, rolled back when the work fails or set it
// rollback-only. routeMessage hands a message to the endpoint's listener.
package org.mule.transport;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.MuleMessage;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.endpoint.InboundEndpoint;
import org.mule.api.execution.ExecutionTemplate;
import org.mule.api.lifecycle.CreateException;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.transport.Connector;
import org.mule.transaction.LocalTransaction;
import org.mule.transaction.TransactionCoordination;

public abstract class TransactedPollingMessageReceiver {
    protected transient Log logger = LogFactory.getLog(getClass());
    protected final Connector connector;
    protected final FlowConstruct flowConstruct;
    protected final InboundEndpoint endpoint;
    private MessageProcessor listener;
    private long frequency = 1000;
    private TimeUnit timeUnit = TimeUnit.MILLISECONDS;
    private boolean useMultipleTransactedReceivers;
    private boolean receiveMessagesInTransaction;
    private boolean connected;

    public TransactedPollingMessageReceiver(Connector connector, FlowConstruct flowConstruct, InboundEndpoint endpoint) throws CreateException {
        this.connector = connector;
        this.flowConstruct = flowConstruct;
        this.endpoint = endpoint;
    }

    public abstract void poll() throws Exception;

    protected List<MuleMessage> getMessages() throws Exception { return null; }

    protected MuleEvent processMessage(Object message) throws Exception { return null; }

    public void connect() throws Exception {
        doConnect();
        connected = true;
    }

    protected void doConnect() throws Exception { }

    public boolean isConnected() { return connected; }

    protected ExecutionTemplate<MuleEvent> createExecutionTemplate() {
        return callback -> {
            LocalTransaction tx = new LocalTransaction(endpoint.getMuleContext(), endpoint.getTransactionConfig().getTimeout());
            TransactionCoordination.getInstance().bindTransaction(tx);
            try {
                MuleEvent result = callback.process();
                TransactionCoordination.getInstance().unbindTransaction(tx);
                if (tx.isRollbackOnly()) {
                    tx.rollback();
                } else {
                    tx.commit();
                }
                return result;
            } catch (Exception e) {
                TransactionCoordination.getInstance().unbindTransaction(tx);
                tx.rollback();
                throw e;
            }
        };
    }

    protected MuleMessage createMuleMessage(Object transportMessage) throws Exception {
        return new DefaultMuleMessage(transportMessage, endpoint.getMuleContext());
    }

    public InboundEndpoint getEndpoint() { return endpoint; }
    public void setListener(MessageProcessor listener) { this.listener = listener; }
    public void setFrequency(long frequency) { this.frequency = frequency; }
    public long getFrequency() { return frequency; }
    public void setTimeUnit(TimeUnit timeUnit) { this.timeUnit = timeUnit; }
    public TimeUnit getTimeUnit() { return timeUnit; }
    public void setUseMultipleTransactedReceivers(boolean value) { this.useMultipleTransactedReceivers = value; }
    public void setReceiveMessagesInTransaction(boolean value) { this.receiveMessagesInTransaction = value; }

    public MuleEvent routeMessage(MuleMessage message) throws MuleException {
        MuleEvent event = new DefaultMuleEvent(message, endpoint.getMuleContext(), flowConstruct, null, null, null, null, false);
        return listener == null ? event : listener.process(event);
    }
}

/*
 * Tracks the processing state of one transaction id, the thread that owns it, and when the state
 * last changed. It converts to and from the pipe-separated text form state|threadId|timestamp.
 * serializeContext writes that form and the String constructor reads it back, so both must keep
 * the same field order.
 */
package com.garletia.mule.transport.sap.jco3;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class IdContext implements Serializable {

    private static final long serialVersionUID = -4040348741275074088L;

    private IdState state;

    private long threadId;

    private long lastStateUpdate;

    public IdContext(String serializedContext) {
        // Missing trailing fields keep their defaults: null state and zero. An unknown state name
        // makes valueOf throw IllegalArgumentException, and a non-numeric number field makes
        // parseLong throw NumberFormatException. The stored timestamp is restored as is, not reset
        // to now.
        StringTokenizer st = new StringTokenizer(serializedContext, "|");
        if (st.hasMoreTokens()) {
            state = stringToState(st.nextToken());
        }
        if (st.hasMoreTokens()) {
            threadId = Long.parseLong(st.nextToken());
        }
        if (st.hasMoreTokens()) {
            lastStateUpdate = Long.parseLong(st.nextToken());
        }
    }

    public IdContext(IdState state, long threadId) {
        // setState also stamps lastStateUpdate with the current time, so this constructor records
        // the creation moment.
        setState(state);
        setThreadId(threadId);
    }

    public IdContext(IdState state) {
        // Binds the context to the calling thread.
        this(state, Thread.currentThread().getId());
    }

    public IdState getState() {
        return state;
    }

    public void setState(IdState state) {
        this.state = state;
        setLastStateUpdate(System.currentTimeMillis());
    }

    public long getThreadId() {
        return threadId;
    }

    public void setThreadId(long threadId) {
        this.threadId = threadId;
    }

    public static enum IdState {
        CREATED, EXECUTED, COMMITTED, ROLLED_BACK, CONFIRMED
    }

    public long getLastStateUpdate() {
        return lastStateUpdate;
    }

    private void setLastStateUpdate(long lastStateUpdate) {
        this.lastStateUpdate = lastStateUpdate;
    }

    private String stateToString(IdState state) {
        return state.toString();
    }

    private IdState stringToState(String state) {
        return state != null ? IdState.valueOf(state) : null;
    }

    public String serializeContext() {
        // Requires a non-null state, because stateToString calls toString on it. For example,
        // CONFIRMED on thread 12 at time 1000 gives "CONFIRMED|12|1000".
        return stateToString(getState()) + "|" + getThreadId() + "|" + getLastStateUpdate();
    }

    @Override
    public String toString() {
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Formats the timestamp in the JVM's default time zone.
        return "State " + getState() + " since " + df.format(new Date(getLastStateUpdate())) + " (Thread ID: " + getThreadId() + ")";
    }
}

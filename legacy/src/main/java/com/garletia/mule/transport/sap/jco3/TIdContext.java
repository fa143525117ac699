/*
 * Records where a transaction ID is in its lifecycle, which thread set that state and when it last
 * changed, and converts this to a pipe-separated string and back. Each setState call stamps the
 * current time, so the constructors taking a state fill in the timestamp, while the string
 * constructor restores the saved one.
 */
package com.garletia.mule.transport.sap.jco3;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

public class TIdContext implements Serializable
{

    private static final long serialVersionUID = -4040348741275074088L;

    public enum TIDState {
        CREATED,
        
        EXECUTED,
        
        COMMITTED,
        
        ROLLED_BACK,
        
        CONFIRMED
    }

    private TIDState state = null;
    
    private long threadId;
    
    private long lastStateUpdate;

    public TIdContext() {
    }
    
    /**
     * Parses the form written by serializeContext, e.g. "EXECUTED|12|1000" gives state EXECUTED,
     * thread 12, update time 1000; missing trailing tokens leave null or 0, and an unknown state
     * name makes valueOf throw.
     */
    public TIdContext(String serializedContext) {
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

    public TIdContext(final TIDState state, final long threadId) {
        setState(state);
        setThreadId(threadId);
    }

    public TIdContext(final TIDState state) {
        this(state, Thread.currentThread().getId());
    }

	public TIDState getState() {
		return state;
	}

	public void setState(final TIDState state) {
		this.state = state;
		setLastStateUpdate(System.currentTimeMillis());
	}

	public long getThreadId() {
		return threadId;
	}

	public void setThreadId(final long threadId) {
		this.threadId = threadId;
	}

	public long getLastStateUpdate() {
		return lastStateUpdate;
	}

	private void setLastStateUpdate(long lastStateUpdate) {
		this.lastStateUpdate = lastStateUpdate;
	}
	
	private String stateToString(final TIDState tidState) {
		return tidState.toString();
	}
	
	private TIDState stringToState(final String stateString) {
	    return (stateString != null ? TIDState.valueOf(stateString) : null);
	}
	
	/**
	 * State must be non-null here, because stateToString calls toString on it.
	 */
	public String serializeContext() {
		return stateToString(getState()) + "|" +
			   getThreadId() + "|" +
			   getLastStateUpdate();
	}
	
	public String toString() {
		// SimpleDateFormat is not thread-safe, so a fresh one is built per call.
		final SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	    return "State " + getState() + " since " + df.format(new Date(getLastStateUpdate())) + " (Thread ID: " + getThreadId() + ")";
	}
}

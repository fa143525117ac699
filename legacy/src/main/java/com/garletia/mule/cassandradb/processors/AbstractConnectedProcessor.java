package com.garletia.mule.cassandradb.processors;

import org.mule.devkit.processor.DevkitBasedMessageProcessor;

/**
 * A processor of an operation that needs a connection. Its username and password (literals or
 * expressions), when given, choose the connection instead of the configuration's.
 */
public abstract class AbstractConnectedProcessor extends DevkitBasedMessageProcessor {

    /**
     * Typed Object so that a literal or an expression can be set; both are evaluated to String
     * when the key is built. A null username selects the configuration's credentials.
     */
    protected Object username;
    protected Object password;

    public AbstractConnectedProcessor(String operationName) {
        super(operationName);
    }

    public Object getUsername() {
        return username;
    }

    public void setUsername(Object value) {
        this.username = value;
    }

    public Object getPassword() {
        return password;
    }

    public void setPassword(Object value) {
        this.password = value;
    }
}

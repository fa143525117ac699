/*
 * Combines the JCo server state-change, error and exception listener interfaces into one base
 * type, so a single object can serve all three.
 */
package com.garletia.mule.transport.sap.jco3;

import com.sap.conn.jco.server.JCoServerErrorListener;
import com.sap.conn.jco.server.JCoServerExceptionListener;
import com.sap.conn.jco.server.JCoServerStateChangedListener;

public abstract class SapJcoServerAbstractListener implements JCoServerStateChangedListener,
    JCoServerErrorListener, JCoServerExceptionListener
{
}

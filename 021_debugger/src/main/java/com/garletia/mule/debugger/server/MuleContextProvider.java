/*
 * Declares a lookup that returns the MuleContext for a named application.
 */
package com.garletia.mule.debugger.server;

import org.mule.api.MuleContext;

public interface MuleContextProvider {

    MuleContext getMuleContext(String appName);
}

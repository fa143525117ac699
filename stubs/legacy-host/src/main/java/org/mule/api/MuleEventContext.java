// Stand-in for the older-generation host's org.mule.api.MuleEventContext: called members only.
package org.mule.api;

public interface MuleEventContext {
    MuleMessage getMessage();

    MuleContext getMuleContext();
}

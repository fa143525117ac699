/*
 * Interface that hands out a Mule context and a Mule event, and has a postExecute hook.
 */
package com.garletia.datamapper.mule;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;

public interface MuleContextAccessor {

    public MuleContext getMuleContext();
    public MuleEvent getMuleEvent();
    public void postExecute();
}

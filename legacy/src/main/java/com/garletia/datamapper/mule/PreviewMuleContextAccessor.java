package com.garletia.datamapper.mule;

import org.mule.DefaultMuleContext;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.transport.NullPayload;

/**
 * For a graph run outside an application (the editor's preview): a context of its own, made on first use,
 * and an event without payload.
 */
public class PreviewMuleContextAccessor implements MuleContextAccessor {
    private MuleContext muleContext;
    private MuleEvent muleEvent;

    @Override
    public synchronized MuleContext getMuleContext() {
        if (muleContext == null) {
            muleContext = new DefaultMuleContext("datamapper-preview", System.getProperty("java.io.tmpdir"));
        }
        return muleContext;
    }

    @Override
    public synchronized MuleEvent getMuleEvent() {
        if (muleEvent == null) {
            // The event goes through getMuleContext so that the event and its message share one
            // preview context.
            MuleContext context = getMuleContext();
            muleEvent = new DefaultMuleEvent(new DefaultMuleMessage(NullPayload.getInstance(), context), context, null, null, null, null, null, false);
        }
        return muleEvent;
    }

    @Override
    public synchronized void postExecute() {
        // Only the event is dropped. The next run gets a fresh event, while the context is kept
        // and reused.
        muleEvent = null;
    }
}

// Stand-in for the older-generation host's org.mule.module.http.api.listener.HttpListener: called members only.
package org.mule.module.http.api.listener;

import org.mule.api.lifecycle.Startable;
import org.mule.api.lifecycle.Stoppable;
import org.mule.api.source.MessageSource;

public interface HttpListener extends MessageSource, Startable, Stoppable {
    String getHost();
    int getPort();
    String getPath();
}

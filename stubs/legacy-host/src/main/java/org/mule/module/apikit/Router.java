// Stand-in for the host's APIkit org.mule.module.apikit.Router: called members only.
package org.mule.module.apikit;

public interface Router extends org.mule.api.processor.MessageProcessor {
    AbstractConfiguration getConfig();
}

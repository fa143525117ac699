// Stand-in for the host's APIkit org.mule.module.apikit.Proxy: called members only.
package org.mule.module.apikit;

public interface Proxy extends org.mule.api.processor.MessageProcessor {
    AbstractConfiguration getConfig();
}

// Stand-in for the older-generation host's org.mule.api.config.MuleConfiguration: called members only.
package org.mule.api.config;

public interface MuleConfiguration {
    String getId();
    String getWorkingDirectory();
    int getShutdownTimeout();
    default String getDefaultEncoding() { return System.getProperty("mule.encoding", "UTF-8"); }
}

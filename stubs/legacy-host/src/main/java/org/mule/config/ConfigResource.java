// Stand-in for the older-generation host's org.mule.config.ConfigResource: a named configuration, read from the
// class path or from a given stream.
package org.mule.config;

import java.io.IOException;
import java.io.InputStream;

public class ConfigResource {
    private final String resourceName;
    private final InputStream inputStream;

    public ConfigResource(String resourceName) { this(resourceName, null); }

    public ConfigResource(String resourceName, InputStream inputStream) {
        this.resourceName = resourceName;
        this.inputStream = inputStream;
    }

    public String getResourceName() { return resourceName; }

    public InputStream getInputStream() throws IOException {
        if (inputStream != null) return inputStream;
        // Only class loaders are searched in this stub, unlike the host, which also looks on the
        // file system.
        InputStream in = Thread.currentThread().getContextClassLoader().getResourceAsStream(resourceName);
        if (in == null) in = ConfigResource.class.getClassLoader().getResourceAsStream(resourceName);
        if (in == null) throw new IOException("No configuration resource " + resourceName);
        return in;
    }
}

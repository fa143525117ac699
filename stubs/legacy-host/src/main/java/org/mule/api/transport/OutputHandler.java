// Stand-in for the older-generation host's org.mule.api.transport.OutputHandler: called members only.
package org.mule.api.transport;

import java.io.IOException;
import java.io.OutputStream;

import org.mule.api.MuleEvent;

public interface OutputHandler {
    void write(MuleEvent event, OutputStream out) throws IOException;
}

// Stand-in for the runtime host's OutputHandler.
package org.mule.runtime.core.api.message;

import java.io.IOException;
import java.io.OutputStream;
import org.mule.runtime.core.api.event.CoreEvent;
public interface OutputHandler { void write(CoreEvent event, OutputStream out) throws IOException; }

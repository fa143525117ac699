// Stand-in for the runtime host's Closeable.
package org.mule.runtime.core.api;

import org.mule.runtime.api.exception.MuleException;
public interface Closeable { void close() throws MuleException; }

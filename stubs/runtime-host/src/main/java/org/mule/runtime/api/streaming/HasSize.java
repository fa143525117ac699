// Stand-in for the runtime host's HasSize.
package org.mule.runtime.api.streaming;

public interface HasSize { int getSize(); }

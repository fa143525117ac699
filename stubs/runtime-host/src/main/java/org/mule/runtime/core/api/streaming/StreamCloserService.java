// Stand-in for the runtime host's StreamCloserService.
package org.mule.runtime.core.api.streaming;

public interface StreamCloserService { void closeStream(Object stream); }

// Stand-in for the runtime host's Producer.
package org.mule.runtime.core.api.streaming.iterator;

import java.io.Closeable;
import org.mule.runtime.api.streaming.HasSize;
public interface Producer<T> extends Closeable, HasSize { T produce(); }

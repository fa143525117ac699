// Stand-in for the runtime host's MessageSequence.
package org.mule.runtime.core.internal.routing.split;

import java.util.Iterator;
public interface MessageSequence<T> extends Iterator<T> {
  Integer size();
  boolean isEmpty();
}

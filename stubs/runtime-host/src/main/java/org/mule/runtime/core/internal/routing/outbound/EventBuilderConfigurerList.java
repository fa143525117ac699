// Stand-in for the runtime host's EventBuilderConfigurerList.
package org.mule.runtime.core.internal.routing.outbound;

import java.util.Iterator;
import java.util.List;
public interface EventBuilderConfigurerList<T> extends List<T> {
  Iterator<EventBuilderConfigurer> eventBuilderConfigurerIterator();
}

// Stand-in for the runtime host's EventBuilderConfigurerIterator.
package org.mule.runtime.core.internal.routing.outbound;

import java.util.Iterator;
public interface EventBuilderConfigurerIterator<T> extends Iterator<T> {
  EventBuilderConfigurer nextEventBuilderConfigurer();
}

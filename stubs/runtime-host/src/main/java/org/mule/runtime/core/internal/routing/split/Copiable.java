// Stand-in for the runtime host's Copiable.
package org.mule.runtime.core.internal.routing.split;

public interface Copiable<T> { T copy(); }

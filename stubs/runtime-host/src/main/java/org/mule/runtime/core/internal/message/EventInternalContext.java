// Stand-in for the runtime host type org.mule.runtime.core.internal.message.EventInternalContext: called members only.
package org.mule.runtime.core.internal.message;

public interface EventInternalContext<T> {}

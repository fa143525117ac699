// Stand-in for the runtime host's ObjectStoreProducer: the object store producer.
package org.mule.runtime.core.internal.streaming.object.iterator;

/** Only its class name is used, as a logging category. */
public class ObjectStoreProducer {}

/*
 * Returns the enterprise byte and object streaming managers from the two creation hooks of the
 * default streaming manager.
 */
package com.garletia.mule.runtime.core.internal.streaming;

import com.garletia.mule.runtime.core.internal.streaming.bytes.EEByteStreamingManager;
import com.garletia.mule.runtime.core.internal.streaming.object.EEObjectStreamingManager;

import org.mule.runtime.core.api.streaming.DefaultStreamingManager;
import org.mule.runtime.core.api.streaming.bytes.ByteStreamingManager;
import org.mule.runtime.core.api.streaming.object.ObjectStreamingManager;

/**
 * A specialized implementation of {@link DefaultStreamingManager} which creates the Enterprise Edition byte and object
 * streaming managers.
 */
public class EEStreamingManager extends DefaultStreamingManager {

  @Override
  protected ByteStreamingManager createByteStreamingManager() {
    // Hands this manager to the byte manager along with the inherited buffer manager and
    // feature-flag service, so the byte manager can reach the streaming manager that owns it.
    return new EEByteStreamingManager(getBufferManager(), this, getFeatureFlaggingService());
  }

  @Override
  protected ObjectStreamingManager createObjectStreamingManager() {
    return new EEObjectStreamingManager(this);
  }
}

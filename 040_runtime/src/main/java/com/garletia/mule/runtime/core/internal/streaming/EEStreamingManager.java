/*
 * Supplies the enterprise byte and object streaming managers to the default streaming manager
 * through its two factory hooks. The byte manager gets the buffer manager, this manager and the
 * feature flagging service; the object manager gets only this manager.
 */
package com.garletia.mule.runtime.core.internal.streaming;

import com.garletia.mule.runtime.core.internal.streaming.bytes.EEByteStreamingManager;
import com.garletia.mule.runtime.core.internal.streaming.object.EEObjectStreamingManager;

import org.mule.runtime.core.api.streaming.bytes.ByteStreamingManager;
import org.mule.runtime.core.api.streaming.object.ObjectStreamingManager;
import org.mule.runtime.core.internal.streaming.DefaultStreamingManager;

/**
 * Enterprise implementation of a {@link org.mule.runtime.core.api.streaming.StreamingManager}
 */
public class EEStreamingManager extends DefaultStreamingManager {

  @Override
  protected ByteStreamingManager createByteStreamingManager() {
    return new EEByteStreamingManager(getBufferManager(), this, getFeatureFlaggingService());
  }

  @Override
  protected ObjectStreamingManager createObjectStreamingManager() {
    return new EEObjectStreamingManager(this);
  }
}

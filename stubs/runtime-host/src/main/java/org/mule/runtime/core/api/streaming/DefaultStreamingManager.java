// Stand-in for the runtime host type org.mule.runtime.core.api.streaming.DefaultStreamingManager: called members only.
package org.mule.runtime.core.api.streaming;

import jakarta.inject.Inject;
import java.nio.ByteBuffer;
import org.mule.runtime.api.config.FeatureFlaggingService;
import org.mule.runtime.api.lifecycle.Initialisable;
import org.mule.runtime.api.lifecycle.InitialisationException;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.lifecycle.LifecycleUtils;
import org.mule.runtime.core.api.streaming.bytes.ByteBufferManager;
import org.mule.runtime.core.api.streaming.bytes.ByteStreamingManager;
import org.mule.runtime.core.api.streaming.object.ObjectStreamingManager;
import org.mule.runtime.core.internal.streaming.bytes.DefaultByteStreamingManager;
import org.mule.runtime.core.internal.streaming.object.DefaultObjectStreamingManager;
public class DefaultStreamingManager implements StreamingManager, Initialisable {
  private final ByteBufferManager bufferManager = new ByteBufferManager() {
    @Override public ByteBuffer allocate(int capacity) { return ByteBuffer.allocate(capacity); }
    @Override public void deallocate(ByteBuffer byteBuffer) {}
  };
  @Inject
  private MuleContext muleContext;
  private FeatureFlaggingService featureFlaggingService;
  private ByteStreamingManager byteStreamingManager;
  private ObjectStreamingManager objectStreamingManager;
  @Override
  public void initialise() throws InitialisationException {
    byteStreamingManager = createByteStreamingManager();
    objectStreamingManager = createObjectStreamingManager();
    LifecycleUtils.initialiseIfNeeded(byteStreamingManager, true, muleContext);
    LifecycleUtils.initialiseIfNeeded(objectStreamingManager, true, muleContext);
  }
  protected ByteStreamingManager createByteStreamingManager() {
    return new DefaultByteStreamingManager(bufferManager, this, featureFlaggingService);
  }
  protected ObjectStreamingManager createObjectStreamingManager() { return new DefaultObjectStreamingManager(this); }
  protected ByteBufferManager getBufferManager() { return bufferManager; }
  protected FeatureFlaggingService getFeatureFlaggingService() { return featureFlaggingService; }
  @Inject
  public void setFeatureFlaggingService(FeatureFlaggingService featureFlaggingService) { this.featureFlaggingService = featureFlaggingService; }
  @Override public ByteStreamingManager forBytes() { return byteStreamingManager; }
  @Override public ObjectStreamingManager forObjects() { return objectStreamingManager; }
}

// Stand-in for the runtime host's core queue manager: sessions plus queue settings.
package org.mule.runtime.core.api.util.queue;

import java.util.Optional;

public interface QueueManager extends org.mule.runtime.api.queue.QueueManager {

  @Override
  QueueSession getQueueSession();

  void setDefaultQueueConfiguration(QueueConfiguration config);

  void setQueueConfiguration(String queueName, QueueConfiguration config);

  Optional<QueueConfiguration> getQueueConfiguration(String queueName);
}

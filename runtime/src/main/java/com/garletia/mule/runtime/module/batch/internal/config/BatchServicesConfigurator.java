/*
 * Registers the batch module's runtime services with the customization service under fixed batch.*
 * identifiers, one class per service: lock factory, binding context provider, job instance store,
 * queue manager, engine, work manager and manager. Each registration supplies the class itself
 * rather than an instance.
 */
package com.garletia.mule.runtime.module.batch.internal.config;

import com.garletia.mule.runtime.module.batch.internal.DefaultBatchManager;
import com.garletia.mule.runtime.module.batch.internal.el.dw.BatchGlobalBindingContextProvider;
import com.garletia.mule.runtime.module.batch.internal.engine.BatchLockFactory;
import com.garletia.mule.runtime.module.batch.internal.engine.DefaultBatchEngine;
import com.garletia.mule.runtime.module.batch.internal.engine.DefaultBatchJobInstanceStore;
import com.garletia.mule.runtime.module.batch.internal.engine.queue.DefaultBatchQueueManager;
import com.garletia.mule.runtime.module.batch.internal.engine.threading.DefaultBatchWorkManager;

import org.mule.runtime.api.config.custom.CustomizationService;
import org.mule.runtime.api.config.custom.ServiceConfigurator;

public class BatchServicesConfigurator implements ServiceConfigurator {

  /**
   * Each call pairs a service id with the class to register under it, so renaming an id changes
   * the key under which that service is registered.
   */
  @Override
  public void configure(CustomizationService customizationService) {
    customizationService.registerCustomServiceClass("batch.lock.factory",
                                                    BatchLockFactory.class, false);
    // This is the only registration whose final flag is true; the six others all pass false.
    customizationService.registerCustomServiceClass("batch.binding.provider",
                                                    BatchGlobalBindingContextProvider.class, true);
    customizationService.registerCustomServiceClass("batch.instance.store",
                                                    DefaultBatchJobInstanceStore.class, false);
    customizationService.registerCustomServiceClass("batch.queue.manager",
                                                    DefaultBatchQueueManager.class, false);
    customizationService.registerCustomServiceClass("batch.engine",
                                                    DefaultBatchEngine.class, false);
    customizationService.registerCustomServiceClass("batch.work.manager",
                                                    DefaultBatchWorkManager.class, false);
    customizationService.registerCustomServiceClass("batch.manager",
                                                    DefaultBatchManager.class, false);
  }
}

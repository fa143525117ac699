/*
 * Registers the batch module's service implementations with the Mule customization service, each
 * under its own string key, so the runtime can create them as services.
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
   * Each call pairs a key with the class created for it, so renaming a key changes how other code
   * must refer to that service.
   */
  @Override
  public void configure(CustomizationService customizationService) {
    // Register implementations for different interfaces
    customizationService.registerCustomServiceClass("batch.lock.factory", BatchLockFactory.class, false);
    // Only the binding provider passes true as the third argument, so it is registered differently
    // from the six other services, which all pass false.
    customizationService.registerCustomServiceClass("batch.binding.provider", BatchGlobalBindingContextProvider.class, true);
    customizationService.registerCustomServiceClass("batch.instance.store", DefaultBatchJobInstanceStore.class, false);
    customizationService.registerCustomServiceClass("batch.queue.manager", DefaultBatchQueueManager.class, false);
    customizationService.registerCustomServiceClass("batch.engine", DefaultBatchEngine.class, false);
    customizationService.registerCustomServiceClass("batch.work.manager", DefaultBatchWorkManager.class, false);
    customizationService.registerCustomServiceClass("batch.manager", DefaultBatchManager.class, false);
  }

}

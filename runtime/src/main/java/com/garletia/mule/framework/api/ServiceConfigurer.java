/*
 * Fluent settings object passed to the callback given to
 * MuleFramework.Builder.withCustomServicesConfigurer; each method returns a ServiceConfigurer so
 * that calls can be chained.
 */
package com.garletia.mule.framework.api;

import java.nio.file.Path;

import org.mule.api.annotation.NoImplement;
import org.mule.runtime.api.el.DefaultExpressionLanguageFactoryService;
import org.mule.runtime.api.scheduler.SchedulerService;

@NoImplement
public interface ServiceConfigurer {

  ServiceConfigurer withExplodedServicesFrom(Path containerFolder);

  ServiceConfigurer withSchedulerService(SchedulerService schedulerService);

  ServiceConfigurer withExpressionLanguageFactoryService(DefaultExpressionLanguageFactoryService service);

  ServiceConfigurer enableToolingServices();

  ServiceConfigurer enableOAuthService();
}

/*
 * Declares the test-schedulers extension, usable in XML under that prefix on Java 8, 11 and 17,
 * and registers two configurations: one managing a CPU-intensive scheduler and one a custom
 * scheduler.
 */
package com.garletia.mule.framework.test.schedulers;

import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;
import org.mule.sdk.api.annotation.JavaVersionSupport;
import org.mule.sdk.api.meta.JavaVersion;

@Xml(prefix = "test-schedulers")
@Extension(name = SchedulersExtension.SCHEDULERS_EXTENSION_NAME)
@JavaVersionSupport({JavaVersion.JAVA_8, JavaVersion.JAVA_11, JavaVersion.JAVA_17})
@Configurations({ShutdownConfiguration.class, CustomSchedulerHangingConfiguration.class})
public class SchedulersExtension {

  // Name referenced by the Extension annotation above.
  public static final String SCHEDULERS_EXTENSION_NAME = "Schedulers Extension";

}

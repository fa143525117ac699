/*
 * Declares a Mule SDK extension that exposes InjectableConnectionConnectionProvider as its
 * connection provider. It is used in XML under the "test-injectable-connection" prefix and is
 * marked as supporting Java 8, 11 and 17.
 */
package com.garletia.mule.framework.test.injectable.connection;

import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.connectivity.ConnectionProviders;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;
import org.mule.sdk.api.annotation.JavaVersionSupport;
import org.mule.sdk.api.meta.JavaVersion;

@Xml(prefix = "test-injectable-connection")
@Extension(name = InjectableConnectionExtension.INJECTABLE_CONNECTION_EXTENSION_NAME)
@ConnectionProviders(InjectableConnectionConnectionProvider.class)
@JavaVersionSupport({JavaVersion.JAVA_8, JavaVersion.JAVA_11, JavaVersion.JAVA_17})
public class InjectableConnectionExtension {

  // A compile-time constant, which lets the @Extension annotation above use it as the extension's
  // name.
  public static final String INJECTABLE_CONNECTION_EXTENSION_NAME = "Injectable Connection Extension";

}

/*
 * Declares a Mule SDK extension whose operations come from UsesLoggingLibrariesOperations, exposed
 * in XML under the test-uses-logging-libraries prefix and marked as supporting Java 8, 11 and 17.
 */
package com.garletia.mule.framework.test.logging;

import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.Operations;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;
import org.mule.sdk.api.annotation.JavaVersionSupport;
import org.mule.sdk.api.meta.JavaVersion;

@Extension(name = UsesLoggingLibrariesExtension.USES_LOGGING_LIBRARIES_EXTENSION_NAME)
@Xml(prefix = "test-uses-logging-libraries")
@Operations(UsesLoggingLibrariesOperations.class)
@JavaVersionSupport({JavaVersion.JAVA_8, JavaVersion.JAVA_11, JavaVersion.JAVA_17})
public class UsesLoggingLibrariesExtension {

  // Display name read by the @Extension annotation above, kept as a public constant so other code
  // can refer to the same name.
  public static final String USES_LOGGING_LIBRARIES_EXTENSION_NAME = "Uses Logging Libraries Extension";
}

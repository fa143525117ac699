/*
 * Declares a Mule SDK extension whose class body holds only a name constant, bound to the
 * test-dependency-override XML prefix and marked for Java 8, 11 and 17.
 */
package com.garletia.mule.framework.test.dependency.override;

import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.dsl.xml.Xml;
import org.mule.sdk.api.annotation.JavaVersionSupport;
import org.mule.sdk.api.meta.JavaVersion;

@Xml(prefix = "test-dependency-override")
@Extension(name = "Dependency Override Extension")
@JavaVersionSupport({JavaVersion.JAVA_8, JavaVersion.JAVA_11, JavaVersion.JAVA_17})
public class TestDependencyOverrideExtension {

  // Matches the @Extension name text exactly; edit both together or they will disagree.
  public static final String TEST_DEPENDENCY_OVERRIDE_EXTENSION_NAME = "Dependency Override Extension";
}

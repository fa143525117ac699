/*
 * Marker interface whose annotation tells the Mule artifact class loader runner how to build the
 * class loaders for compatibility tests; test classes get it by implementing the interface.
 */
package com.garletia.mule.test;

import org.mule.test.runner.ArtifactClassLoaderRunnerConfig;

/**
 * Artifacts are groupId:artifactId:type:classifier:version patterns with wildcards. The garletia
 * runtime artifacts are excluded from the test's class path except the runtime tests ones. The
 * listed libraries are shared with the application, and the integration tests library is exported
 * from the runner.
 */
@ArtifactClassLoaderRunnerConfig(
        testExclusions = {
                "com.garletia.mule.runtime*:*:*:*:*"
        },
        testInclusions = {
                "com.garletia.mule.runtime.tests*:*:*:*:*"
        },
        applicationSharedRuntimeLibs = {
                "org.mule.tests:mule-tests-model",
                "com.garletia.mule.modules.tests:mule-tests-unit-transports",
                "org.springframework:spring-core",
                "org.springframework:spring-beans",
                "org.springframework:spring-context",
                "org.springframework:spring-aop",
                "org.springframework:spring-expression",
                "org.springframework.security:spring-security-core",
                "org.springframework.security:spring-security-config",
                "aopalliance:aopalliance",
                "org.mule.connectors:mule-jms-client",
                "org.springframework:spring-jms",
                "org.apache.activemq:activemq-broker",
                "org.apache.activemq:activemq-client",
                "org.fusesource.hawtbuf:hawtbuf",
                "org.mule.apache.cxf:cxf-testutils",
                "commons-io:commons-io",
                "org.apache.commons:commons-lang3",
                "com.google.guava:guava",
        },
        testRunnerExportedRuntimeLibs = {
                "org.mule.tests:mule-tests-integration",
        })
public interface CompatibilityPluginFunctionalTestCaseRunnerConfig
{
}

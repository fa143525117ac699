/**
 * Declares the cluster runtime module and its dependencies. The public api packages are exported
 * to everyone, while internal packages are exported or opened only to named modules. The module
 * supplies three services for ServiceLoader to find.
 */
module com.garletia.mule.runtime.cluster {
    requires org.mule.encryption;
    requires org.mule.runtime.api;
    requires org.mule.runtime.artifact;
    requires org.mule.runtime.container;
    requires org.mule.runtime.core;
    requires org.mule.runtime.deployment;
    requires org.mule.runtime.deployment.model.impl;
    requires org.mule.runtime.dsl.api;
    requires org.mule.runtime.extensions.api;
    requires org.mule.runtime.extension.model;
    requires org.mule.runtime.global.config;
    requires org.mule.runtime.http.api;
    requires org.mule.runtime.metadata.model.api;
    requires org.mule.runtime.metadata.model.java;
    requires org.mule.runtime.troubleshooting;
    requires org.mule.sdk.api;
    requires com.garletia.mule.runtime.core.ee;
    requires com.garletia.licm;
    requires com.hazelcast.core;
    requires java.desktop;
    requires java.management;
    requires java.sql;
    requires java.transaction.xa;
    requires jakarta.xml.bind;
    requires org.apache.commons.io;
    requires org.apache.commons.lang3;
    requires org.apache.commons.dbutils;
    requires com.fasterxml.jackson.annotation;
    requires com.fasterxml.jackson.databind;
    requires com.mchange.v2.c3p0;

    // These packages are exported without a target list, so any module that requires this one can
    // use their public types.
    exports com.garletia.mule.runtime.module.cluster.api;
    exports com.garletia.mule.runtime.module.cluster.api.map;
    exports com.garletia.mule.runtime.module.cluster.api.notification;
    exports com.garletia.mule.runtime.module.cluster.api.exception;
    exports com.garletia.mule.runtime.module.cluster.api.extension;
    exports com.garletia.mule.runtime.module.cluster.api.persistence.query;
    // Qualified exports: these internal packages are readable only by the listed modules, and
    // removing a target stops that module from accessing their public types.
    exports com.garletia.mule.runtime.module.cluster.internal to org.mule.runtime.launcher, spring.beans;
    exports com.garletia.mule.runtime.module.cluster.internal.config to spring.beans;
    // Exported to Jackson databind so it can reach the public types in this package.
    exports com.garletia.mule.runtime.module.cluster.internal.discoveryspi to com.fasterxml.jackson.databind;
    // The quorum and listener packages are exported only to Hazelcast, so their public types are
    // visible to it and hidden from other modules.
    exports com.garletia.mule.runtime.module.cluster.internal.quorum to com.hazelcast.core;
    exports com.garletia.mule.runtime.module.cluster.internal.listener to com.hazelcast.core;

    // Unlike exports, opens permits deep reflection at runtime, including access to non-public
    // members, for the named modules only.
    opens com.garletia.mule.runtime.module.cluster.internal.boot to spring.core;
    opens com.garletia.mule.runtime.module.cluster.internal.vm to spring.core;
    opens com.garletia.mule.runtime.module.cluster.internal to org.mule.runtime.core, spring.core;

    // Each provides clause registers an implementation that ServiceLoader can locate: the
    // extension model, the component building definitions and the XML namespace info.
    provides org.mule.runtime.extension.api.provider.RuntimeExtensionModelProvider
        with com.garletia.mule.runtime.module.cluster.api.extension.ClusterRuntimeExtensionModelProvider;
    provides org.mule.runtime.dsl.api.component.ComponentBuildingDefinitionProvider
        with com.garletia.mule.runtime.module.cluster.internal.config.ClusterBuildingDefinitionProvider;
    provides org.mule.runtime.dsl.api.xml.XmlNamespaceInfoProvider
        with com.garletia.mule.runtime.module.cluster.internal.config.ClusterXmlNamespaceInfoProvider;
}

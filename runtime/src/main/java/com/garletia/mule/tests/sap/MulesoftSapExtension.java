/*
 * Declares the Mule extension, registers MulesoftSapConfig as its configuration, and limits where
 * it can run by Java version, license and entitlement.
 */
package com.garletia.mule.tests.sap;

import org.mule.runtime.extension.api.annotation.Configurations;
import org.mule.runtime.extension.api.annotation.Extension;
import org.mule.runtime.extension.api.annotation.license.RequiresEnterpriseLicense;
import org.mule.runtime.extension.api.annotation.license.RequiresEntitlement;
import org.mule.sdk.api.annotation.JavaVersionSupport;
import org.mule.sdk.api.meta.JavaVersion;

/**
 * The runtime requires Java 8, 11 or 17, an enterprise license, and the sap-connector entitlement
 * before it will use this extension.
 */
@Configurations(MulesoftSapConfig.class)
@Extension(name = "mulesoftSapExtension")
@JavaVersionSupport({JavaVersion.JAVA_8, JavaVersion.JAVA_11, JavaVersion.JAVA_17})
@RequiresEnterpriseLicense
@RequiresEntitlement(name="sap-connector")
public class MulesoftSapExtension {
}

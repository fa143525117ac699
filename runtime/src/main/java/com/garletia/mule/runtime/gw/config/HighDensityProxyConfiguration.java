/*
 * Exposes two high-density proxy settings, the application property name and the service header
 * name, read from system properties on each call. An absent property yields its default, while one
 * set to blank text yields null.
 */
package com.garletia.mule.runtime.gw.config;

import com.garletia.mule.runtime.gw.api.config.RuntimeConfiguration;

import org.apache.commons.lang3.StringUtils;

public class HighDensityProxyConfiguration extends RuntimeConfiguration {
    private static final String HDP_APPLICATION_PROPERTY = "anypoint.platform.hdp_application_property";
    private static final String HDP_APPLICATION_PROPERTY_DEFAULT = "agw.hdp";
    private static final String HDP_SERVICE_HEADER = "anypoint.platform.hdp_service_header";
    private static final String HDP_SERVICE_HEADER_DEFAULT = "X-MULE-HDP-SERVICE";

    public String getHdpApplicationProperty() {
        return StringUtils.trimToNull(System.getProperty(HDP_APPLICATION_PROPERTY, HDP_APPLICATION_PROPERTY_DEFAULT));
    }

    public String getHdpServiceHeader() {
        return StringUtils.trimToNull(System.getProperty(HDP_SERVICE_HEADER, HDP_SERVICE_HEADER_DEFAULT));
    }
}

/*
 * Adds a response header carrying an encoded summary of an analytics event, so a service mesh
 * component downstream can read the outcome. injectHeader finds an HTTP attributes introspector
 * for the runtime class of the attributes and copies the existing headers into a case-insensitive
 * map. It then adds the header and writes the map back into the attributes object through the
 * introspector's field. The header name is read from system properties on each call.
 */
package com.garletia.mule.runtime.gw.analytics.servicemesh;

import com.garletia.mule.runtime.gw.analytics.model.HttpAttributesIntrospector;
import com.garletia.mule.runtime.gw.analytics.model.Introspectors;
import com.garletia.mule.runtime.gw.api.analytics.AnalyticsHttpEvent;
import com.garletia.mule.runtime.gw.config.AnalyticsConfiguration;

import java.util.Base64;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.api.domain.CaseInsensitiveMultiMap;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServiceMeshHeaderInjector {
    private static final Logger LOGGER = LoggerFactory.getLogger(ServiceMeshHeaderInjector.class);
    public static final String SEPARATOR = "|";
    private final Introspectors<HttpAttributesIntrospector> introspectors = new Introspectors<>(HttpAttributesIntrospector::new);
    private final AnalyticsConfiguration configuration = new AnalyticsConfiguration();

    public void injectHeader(final Object attributes, final AnalyticsHttpEvent event) {

        // Any failure, including null attributes or a failing reflective set, is only logged at
        // debug level, and the response keeps its original headers.
        try {
            final HttpAttributesIntrospector introspector = introspectors.getFor(attributes.getClass());
            // The attributes receive a new map rather than a change to their original one, so the
            // reflective set below is what makes the header visible.
            final MultiMap<String, String> headers = new CaseInsensitiveMultiMap(introspector.getHeaders(attributes));
            headers.put(configuration.getServiceMeshHeader(), generateCheckHeader(event));
            introspector.getHeadersField().set(attributes, headers);
        } catch (Exception e) {
            LOGGER.debug("Could not set the Analytics Service Mesh header " + configuration.getServiceMeshHeader() + " for the response event.", e);
        }
    }

    private String generateCheckHeader(final AnalyticsHttpEvent event) {
        final StringBuilder builder = new StringBuilder();

        // Event fields joined by SEPARATOR; the whole value is sent URL-safe Base64 encoded
        builder.append(event.getOrgId()).append(SEPARATOR);
        builder.append(event.getApiId()).append(SEPARATOR);
        builder.append(event.getApiVersionId()).append(SEPARATOR);
        builder.append(event.getClientId()).append(SEPARATOR);

        builder.append(event.getRequestDisposition()).append(SEPARATOR);
        // Null fields are appended as the text "null". Without a policy violation the value ends
        // with a separator after the disposition, as in "o1|a1|v1|c1|d|".
        if (event.getPolicyViolation() != null) {
            builder.append(event.getPolicyViolation().getPolicyId()).append(SEPARATOR);
            builder.append(event.getPolicyViolation().getPolicyName()).append(SEPARATOR);
            builder.append(event.getPolicyViolation().getCategory()).append(SEPARATOR);
            builder.append(event.getPolicyViolation().getOutcome().getName());
        }

        final String header = builder.toString();

        // getBytes uses the platform default charset. The URL-safe encoder keeps = padding, so the
        // result contains only ASCII letters, digits, '-', '_' and '='.
        final String encoded = Base64.getUrlEncoder().encodeToString(header.getBytes());

        LOGGER.debug("Injecting header: {} ({})", encoded, header);
        return encoded;
    }
}

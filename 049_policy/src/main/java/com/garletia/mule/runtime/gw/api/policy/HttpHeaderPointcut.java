package com.garletia.mule.runtime.gw.api.policy;

import com.google.common.base.Preconditions;

import java.io.Serializable;
import java.util.List;
import java.util.regex.Pattern;

import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.core.api.policy.PolicyPointcut;
import org.mule.runtime.http.policy.api.HttpPolicyPointcutParameters;
import org.mule.runtime.policy.api.PolicyPointcutParameters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Pointcut used to determine which resources to apply a policy. This pointcut applies the policy if a given header
 * exists in the request and matches the indicated value.
 * The name parameter must be the exact value matched agains the header name in the request. The valuePattern
 * should be a valid regular expression pattern.
 * This pointcut is only valid for http/https protected resources.
 */
public class HttpHeaderPointcut implements PolicyPointcut, Serializable {

    private static final Logger LOGGER = LoggerFactory.getLogger(HttpHeaderPointcut.class);

    private final String name;
    private final Pattern valuePattern;

    /**
     * Creates a new HttpHeaderPointcut.
     * @param name header name. Must be exactly equals to match the header in the request.
     * @param valuePattern header value pattern. A regular expression used to match the header value in the request.
     */
    public HttpHeaderPointcut(final String name, final String valuePattern) {
        Preconditions.checkNotNull(name);
        Preconditions.checkNotNull(valuePattern);
        this.name = name;
        // Compiling here makes an invalid regular expression fail at construction, not on the
        // first request.
        this.valuePattern = Pattern.compile(valuePattern);
    }

    @Override
    public boolean matches(final PolicyPointcutParameters parameters) {
        // When the parameters wrap source parameters, the header check runs against those instead
        // of the wrapper; with none, the parameters themselves are checked.
        final PolicyPointcutParameters policyParams = parameters.getSourceParameters().map((p) -> (PolicyPointcutParameters) p).orElse(parameters);
        try {
            // Any non-HTTP parameter type fails this cast and is caught below, so the pointcut
            // simply does not match rather than throwing.
            final HttpPolicyPointcutParameters params = (HttpPolicyPointcutParameters) policyParams;
            final MultiMap<String, String> headers = params.getHeaders();
            // The name is matched exactly as given; every value of a repeated header is
            // considered.
            final List<String> allValues = headers.getAll(name);
            // A single value fully matching the pattern is enough, since matches() anchors the
            // whole value. An absent header gives an empty list and therefore no match.
            boolean matches = allValues.stream().anyMatch(v -> valuePattern.matcher(v).matches());
            if (LOGGER.isTraceEnabled()) {
                if (!matches) {
                    LOGGER.trace("Request {{}, {}} does not match the following header pointcut: {}", name, allValues.isEmpty() ? "<Not Present>" : allValues, this);
                } else {
                    LOGGER.trace("Request {{}, {}} matches the following header pointcut: {}", name, allValues, this);
                }
            }
            return matches;
        } catch (ClassCastException e) {
            LOGGER.trace("Invalid parameters type found. {}", e.getMessage());
            return false;
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        final HttpHeaderPointcut that = (HttpHeaderPointcut) o;

        // Patterns are compared by their source text, because Pattern does not override equals;
        // hashCode below uses the same text to stay consistent.
        return name.equals(that.name) && valuePattern.toString().equals(that.valuePattern.toString());
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + valuePattern.toString().hashCode();
        return result;
    }

    @Override
    public String toString() {
        return "{"
                + "name=" + name
                + ", value=" + valuePattern
                + "}";
    }
}

/*
 * A feature counts as enabled when its overriding system property is true or the policy's Mule
 * version has reached the version the feature is on by default from.
 */
package com.garletia.mule.runtime.gw.flagging;

import com.garletia.mule.runtime.gw.api.config.Feature;
import com.garletia.mule.runtime.gw.api.config.FeatureFlagging;

import java.util.Optional;

import org.mule.runtime.api.meta.MuleVersion;

public class DefaultFeatureFlagging implements FeatureFlagging {


    public boolean isEnabled(Feature feature, MuleVersion policyMMVersion) {
        return isFlagEnabled(feature.getOverridingSystemPropertyName()) ||
                policyMmvIsAtLest(feature.getEnabledByDefaultSince(), policyMMVersion);
    }

    private boolean policyMmvIsAtLest(String featureEnabledByDefaultSince, MuleVersion policyMMVersion) {
        return policyMMVersion.atLeast(featureEnabledByDefaultSince);
    }

    private boolean isFlagEnabled(Optional<String> systemPropertyName) {
        if (systemPropertyName.isPresent()) {
            // A property set to anything but "true" (any case) returns false here, which still
            // leaves the version check to decide.
            if (System.getProperty(systemPropertyName.get()) != null) {
                return Boolean.getBoolean(systemPropertyName.get());
            }
        }
        return false;
    }
}

/*
 * Supplies an optional notification listener for a policy, built from the API implementation, the
 * policy definition and its specification; an empty result means no listener.
 */
package com.garletia.mule.runtime.gw.policies.notification;

import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.model.PolicySpecification;

import java.util.Optional;

import org.mule.runtime.api.notification.NotificationListener;

public interface PolicyNotificationListenerSupplier {

  Optional<NotificationListener> supply(ApiImplementation implementation, PolicyDefinition definition,
                                        PolicySpecification specification);
}

package com.garletia.mule.runtime.gw.policies.notification;

import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.model.PolicySpecification;

import java.util.List;
import java.util.Optional;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import org.mule.runtime.api.notification.NotificationListener;

/**
 * The notification listener suppliers other extensions add (analytics, for one); each deployed policy gets the
 * listeners they supply for it.
 */
public class PolicyNotificationListenerSuppliers {

  /**
   * The list is copy-on-write, so add can run while supply iterates. Each supply call sees a
   * snapshot.
   */
  private final List<PolicyNotificationListenerSupplier> suppliers = new CopyOnWriteArrayList<>();

  public void add(PolicyNotificationListenerSupplier supplier) {
    suppliers.add(supplier);
  }

  public List<NotificationListener> supply(ApiImplementation implementation, PolicyDefinition definition,
                                           PolicySpecification specification) {
    // Listeners keep the order in which suppliers were added. A supplier returning an empty
    // Optional contributes nothing.
    return suppliers.stream()
        .map(supplier -> supplier.supply(implementation, definition, specification))
        .filter(Optional::isPresent)
        .map(Optional::get)
        .collect(Collectors.toList());
  }
}

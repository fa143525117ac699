package com.garletia.mule.runtime.tracking;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.garletia.mule.runtime.example.host.MiniHost;
import com.garletia.mule.runtime.tracking.api.event.AbstractEventNotificationFiringMessageProcessor;
import com.garletia.mule.runtime.tracking.api.event.EventNotification;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.notification.Notification;
import org.mule.runtime.api.notification.NotificationDispatcher;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.internal.event.DefaultEventContext;

/**
 * An app's tracking element fires its notification through the dispatcher the host injects.
 */
class EventNotificationFiringTestCase {

  /** A tracking element of an app: reports "order placed" with the transaction id the expression gives. */
  private static final class OrderPlaced extends AbstractEventNotificationFiringMessageProcessor {

    private final String transactionId;

    OrderPlaced(String transactionId) {
      this.transactionId = transactionId;
    }

    @Override
    protected EventNotification createNotification(CoreEvent event) {
      return createNotification(event, "order placed", transactionId, Map.of("channel", "web"));
    }
  }

  /**
   * JUnit creates a fresh instance per test, so the indexes below count only that test's
   * dispatches.
   */
  private final List<Notification> dispatched = new ArrayList<>();

  private OrderPlaced processor(String transactionId, NotificationDispatcher dispatcher) throws Exception {
    MiniHost host = new MiniHost("tracking-test");
    // Registered before inject so injection hands this dispatcher to the processor.
    host.register("_muleNotificationDispatcher", dispatcher);
    OrderPlaced processor = host.inject(new OrderPlaced(transactionId));
    // The root container name becomes the notification's flow name.
    processor.setLocation(new ComponentLocation() {

      @Override
      public String getLocation() {
        return "orders/processors/2";
      }

      @Override
      public String getRootContainerName() {
        return "orders";
      }
    });
    return processor;
  }

  private static CoreEvent event() {
    return CoreEvent.builder(new DefaultEventContext("t")).message(Message.of("order")).addVariable("orderId", 42).build();
  }

  @Test
  void firesTheEventWithTheEvaluatedTransactionId() throws Exception {
    CoreEvent event = event();
    // The surrounding spaces are dropped before evaluation, and process returns the very event it
    // was given.
    assertSame(event, processor(" #[vars.orderId] ", dispatched::add).process(event));
    EventNotification notification = (EventNotification) dispatched.get(0);
    assertEquals("order placed", notification.getName());
    assertEquals("orders", notification.getFlowName());
    // The integer variable 42 comes back as the string "42".
    assertEquals("42", notification.getTransactionId());
    assertEquals("web", notification.getMetaDatas().get("channel"));
    assertSame(event, notification.getInfo().getEvent());
  }

  @Test
  void plainOrUnresolvableValuesAreKept() throws Exception {
    processor("tx-1", dispatched::add).process(event());
    // This expression cannot resolve, so its raw text is kept as the transaction id.
    processor("#[order.id]", dispatched::add).process(event());
    assertEquals("tx-1", ((EventNotification) dispatched.get(0)).getTransactionId());
    assertEquals("#[order.id]", ((EventNotification) dispatched.get(1)).getTransactionId());
  }

  @Test
  void aFailingDispatchDoesNotFailTheFlow() throws Exception {
    CoreEvent event = event();
    // The dispatcher throws, yet the event still comes back: a failed dispatch is swallowed.
    assertSame(event, processor("tx", n -> {
      throw new IllegalStateException("listener down");
    }).process(event));
  }
}

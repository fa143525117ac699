package com.garletia.mule.runtime.gw.analytics;

import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mockito.Mockito.withSettings;

import com.garletia.mule.runtime.gw.autodiscovery.ByIdAutodiscovery;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.component.location.ConfigurationComponentLocator;
import org.mule.runtime.api.component.location.Location;
import org.mule.runtime.api.event.Event;
import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.construct.Flow;
import org.mule.runtime.core.internal.registry.SimpleRegistry;

/**
 * What the host gives the analytics code for one app: a flow with API autodiscovery, its locator and registry, and
 * the HTTP connector's request and response attributes (read by the code by reflection).
 */
public class AnalyticsFixture {

  public static final String APP = "orders-app";
  public static final String FLOW = "orders-flow";
  public static final long API_ID = 4242L;
  /**
   * The event context id is this plus "_child". Violations are still looked up by this id alone.
   */
  public static final String EVENT_ID = "0-1a2b3c4d-5e6f-7a8b-9c0d-1e2f3a4b5c6d";

  /**
   * Component as an extra interface, so the cast when the locator returns the flow works.
   */
  public final Flow flow = mock(Flow.class, withSettings().extraInterfaces(Component.class));
  public final ConfigurationComponentLocator locator = mock(ConfigurationComponentLocator.class);
  public final Component source = mock(Component.class);

  public AnalyticsFixture() {
    MuleContext muleContext = mock(MuleContext.class);
    when(muleContext.getId()).thenReturn(APP);
    when(flow.getMuleContext()).thenReturn(muleContext);
    when(flow.getName()).thenReturn(FLOW);
    ComponentLocation location = mock(ComponentLocation.class);
    when(location.getRootContainerName()).thenReturn(FLOW);
    when(source.getLocation()).thenReturn(location);
    // Real method, so the root container location is built from the mocked location, whose root
    // container name is FLOW.
    when(source.getRootContainerLocation()).thenCallRealMethod();
    // Any location finds the flow.
    when(locator.find(any(Location.class))).thenReturn(Optional.of((Component) flow));
  }

  /**
   * The app's registry: its flow, an autodiscovery of API 4242 on it, and its component locator.
   */
  public SimpleRegistry registry() {
    SimpleRegistry registry = new SimpleRegistry();
    registry.registerObject(FLOW, flow);
    ByIdAutodiscovery autodiscovery = new ByIdAutodiscovery();
    autodiscovery.setId(API_ID);
    autodiscovery.setFlowRef(FLOW);
    registry.registerObject("autodiscovery", autodiscovery);
    registry.registerObject("_muleConfigurationComponentLocator", locator);
    return registry;
  }

  public Event event(Object attributes) {
    return event(attributes, new HashMap<>());
  }

  public Event event(Object attributes, Map<String, TypedValue<?>> variables) {
    EventContext context = mock(EventContext.class);
    when(context.getId()).thenReturn(EVENT_ID + "_child");
    Message message = mock(Message.class);
    when(message.getAttributes()).thenReturn(new TypedValue<>(attributes, null));
    // Length 11 is the payload's character count: {"ok":true}.
    when(message.getPayload()).thenReturn(new TypedValue<>("{\"ok\":true}", null, java.util.OptionalLong.of(11)));
    Event event = mock(Event.class);
    when(event.getContext()).thenReturn(context);
    when(event.getMessage()).thenReturn(message);
    when(event.getVariables()).thenReturn(variables);
    return event;
  }

  public static RequestAttributes request(String method, String path, String... headers) {
    RequestAttributes attributes = new RequestAttributes();
    attributes.method = method;
    attributes.requestPath = path;
    attributes.remoteAddress = "/127.0.0.1:50432";
    // Headers are given as name, value pairs. An odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < headers.length; i += 2) {
      attributes.headers.put(headers[i], headers[i + 1]);
    }
    return attributes;
  }

  public static ResponseAttributes response(int statusCode) {
    ResponseAttributes attributes = new ResponseAttributes();
    attributes.statusCode = statusCode;
    return attributes;
  }

  /** Shaped like the HTTP connector's request attributes. */
  public static class RequestAttributes {

    /**
     * The field names are read by reflection, so renaming any of them breaks the reading.
     */
    public MultiMap<String, String> headers = new MultiMap<>();
    String method;
    String requestPath;
    String remoteAddress;
  }

  /** Shaped like the HTTP connector's response attributes. */
  public static class ResponseAttributes {

    /**
     * Listeners may put headers here. sendRequest hands this map back to the caller.
     */
    public MultiMap<String, String> headers = new MultiMap<>();
    int statusCode;
  }
}

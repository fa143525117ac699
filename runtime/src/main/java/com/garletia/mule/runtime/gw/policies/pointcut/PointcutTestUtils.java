package com.garletia.mule.runtime.gw.policies.pointcut;

import static com.garletia.mule.runtime.gw.api.policy.HttpResourcePointcut.HTTP_LISTENER_COMPONENT_IDENTIFIER;
import static com.garletia.mule.runtime.gw.api.policy.HttpResourcePointcut.HTTP_REQUEST_COMPONENT_IDENTIFIER;
import static java.util.Collections.emptyMap;
import static java.util.Collections.singletonMap;

import java.util.Map;

import javax.xml.namespace.QName;

import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.component.TypedComponentIdentifier;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.util.MultiMap;
import org.mule.runtime.http.policy.api.HttpPolicyPointcutParameters;
import org.mule.runtime.policy.api.PolicyPointcutParameters;

/**
 * Pointcut parameters of a request through a flow's HTTP listener, an HTTP requester in a flow, or another component,
 * as the runtime hands them to the pointcuts: the component is located at "{flow}/..." and carries the given
 * annotations ("annotated" ones: {@code api-gateway:disablePolicies} set).
 */
public class PointcutTestUtils {

  /**
   * Neither HTTP identifier, so IsHttpComponentPointcut never matches a component carrying it.
   */
  private static final ComponentIdentifier OTHER_COMPONENT_IDENTIFIER =
      ComponentIdentifier.builder().namespace("invalid").name("component").build();

  public static HttpPolicyPointcutParameters listenerPointcutParameters(String flowName) {
    // Root path, GET and no annotations.
    return listenerPointcutParameters(flowName, "/", "GET", emptyMap());
  }

  public static HttpPolicyPointcutParameters listenerPointcutParameters(String flowName, String path, String method,
                                                                        Map<QName, Object> annotations) {
    return listenerPointcutParameters(flowName, path, method, null, new MultiMap<>(), annotations);
  }

  /**
   * maskedRequestPath: the path without the listener's base path; null for the whole path.
   */
  public static HttpPolicyPointcutParameters listenerPointcutParameters(String flowName, String path, String method,
                                                                        String maskedRequestPath,
                                                                        MultiMap<String, String> headers,
                                                                        Map<QName, Object> annotations) {
    // With no masked path, the whole path is passed as the masked one, so both path extractors
    // give the same path.
    return new HttpPolicyPointcutParameters(component(flowName + "/source", HTTP_LISTENER_COMPONENT_IDENTIFIER, annotations),
                                            path, method, headers, maskedRequestPath == null ? path : maskedRequestPath);
  }

  public static HttpPolicyPointcutParameters annotatedListenerPointcutParameters(String flowName) {
    // Carries disablePolicies set to "true"; the pointcut still matches it because it is a
    // listener.
    return new HttpPolicyPointcutParameters(component(flowName + "/source", HTTP_LISTENER_COMPONENT_IDENTIFIER, disabled()),
                                            "/", "GET", new MultiMap<>());
  }

  public static HttpPolicyPointcutParameters requesterPointcutParameters(String flowName) {
    return requesterPointcutParameters(flowName, "/", "GET", emptyMap());
  }

  public static HttpPolicyPointcutParameters requesterPointcutParameters(String flowName, String path, String method,
                                                                         Map<QName, Object> annotations) {
    // Requesters sit at the flow's first processor, "{flow}/processors/0"; no masked path is
    // passed.
    return new HttpPolicyPointcutParameters(component(flowName + "/processors/0", HTTP_REQUEST_COMPONENT_IDENTIFIER, annotations),
                                            path, method, new MultiMap<>());
  }

  public static HttpPolicyPointcutParameters annotatedRequesterPointcutParameters(String flowName) {
    return new HttpPolicyPointcutParameters(component(flowName + "/processors/0", HTTP_REQUEST_COMPONENT_IDENTIFIER, disabled()),
                                            "/", "GET", new MultiMap<>());
  }

  public static PolicyPointcutParameters nonHttpPointcutParameters(String flowName) {
    return new PolicyPointcutParameters(component(flowName + "/processors/0", OTHER_COMPONENT_IDENTIFIER, emptyMap()));
  }

  private static Map<QName, Object> disabled() {
    // A string value is enough because the pointcut parses the annotation's string form; "true"
    // and Boolean.TRUE both count.
    return singletonMap(IsHttpComponentPointcut.DISABLE_POLICIES_ANNOTATION, "true");
  }

  private static Component component(String location, ComponentIdentifier identifier, Map<QName, Object> annotations) {
    ComponentLocation componentLocation = new ComponentLocation() {

      @Override
      public String getLocation() {
        return location;
      }

      @Override
      public String getRootContainerName() {
        // Text before the first slash, so "orders/source" gives "orders"; a location without a
        // slash would throw, but every location built here has one.
        return location.substring(0, location.indexOf('/'));
      }

      @Override
      public TypedComponentIdentifier getComponentIdentifier() {
        return TypedComponentIdentifier.of(identifier);
      }
    };
    return new Component() {

      @Override
      public ComponentLocation getLocation() {
        return componentLocation;
      }

      @Override
      public Object getAnnotation(QName name) {
        // Names missing from the map give null, which the pointcut reads as not annotated.
        return annotations.get(name);
      }
    };
  }
}

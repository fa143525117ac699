package com.garletia.mule.runtime.gw.policies.pointcut;

import static com.garletia.mule.runtime.gw.api.policy.HttpResourcePointcut.HTTP_LISTENER_COMPONENT_IDENTIFIER;
import static com.garletia.mule.runtime.gw.api.policy.HttpResourcePointcut.HTTP_REQUEST_COMPONENT_IDENTIFIER;

import javax.xml.namespace.QName;

import org.mule.runtime.api.component.Component;
import org.mule.runtime.api.component.ComponentIdentifier;
import org.mule.runtime.api.component.TypedComponentIdentifier;
import org.mule.runtime.policy.api.PolicyPointcut;
import org.mule.runtime.policy.api.PolicyPointcutParameters;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Matches requests through an HTTP listener or an HTTP requester. A requester annotated with
 * 'api-gateway:disablePolicies' gets no operation policies; the annotation has no effect on a listener.
 */
public class IsHttpComponentPointcut implements PolicyPointcut {

  private static final Logger LOGGER = LoggerFactory.getLogger(IsHttpComponentPointcut.class);
  /**
   * QName equality compares only the namespace URI and local name, so the "api-gateway" prefix
   * plays no part in matching.
   */
  static final QName DISABLE_POLICIES_ANNOTATION = new QName("http://www.garletia.org/schema/mule/api-gateway", "disablePolicies", "api-gateway");

  private final String policyName;
  /**
   * Shared by every match on this instance, so only the first annotated requester seen is logged
   * at info, whichever component that is.
   */
  private volatile boolean annotationNoticeLogged;

  public IsHttpComponentPointcut(String policyName) {
    this.policyName = policyName;
  }

  @Override
  public boolean matches(PolicyPointcutParameters parameters) {
    Component component = parameters.getComponent();
    // Null when the component has no location or no typed identifier; null equals neither HTTP
    // identifier, so such a request does not match.
    ComponentIdentifier identifier = identifier(component);
    // Only a value whose string form is "true", in any case, counts; an absent annotation becomes
    // "null", which parses as false.
    boolean annotated = isAnnotated(component);
    boolean valid;
    // Listener requests always match, annotated or not.
    if (HTTP_LISTENER_COMPONENT_IDENTIFIER.equals(identifier)) {
      if (annotated) {
        LOGGER.trace("Annotation 'api-gateway:disablePolicies' has no effect on component {}", identifier);
      }
      valid = true;
    } else if (HTTP_REQUEST_COMPONENT_IDENTIFIER.equals(identifier)) {
      if (annotated) {
        if (!annotationNoticeLogged) {
          annotationNoticeLogged = true;
          LOGGER.info("Component {} is annotated with 'api-gateway:disablePolicies', no operation block policies will be applied to this element",
                      location(component));
        }
        LOGGER.trace("Policy {} does not apply for pointcut for being annotated with 'api-gateway:disablePolicies'", policyName);
        valid = false;
      } else {
        valid = true;
      }
    } else {
      // Every other component, including one without an identifier, never matches.
      valid = false;
    }
    if (valid) {
      LOGGER.trace("Request matches pointcut of policy {} since {} is a valid HTTP component.", policyName, identifier);
    } else {
      LOGGER.trace("Request does not match pointcut of policy {} since {} is not a valid HTTP component.", policyName, identifier);
    }
    return valid;
  }

  private ComponentIdentifier identifier(Component component) {
    TypedComponentIdentifier typed = component.getLocation() == null ? null : component.getLocation().getComponentIdentifier();
    return typed == null ? null : typed.getIdentifier();
  }

  private String location(Component component) {
    return component.getLocation() == null ? null : component.getLocation().getLocation();
  }

  private boolean isAnnotated(Component component) {
    return Boolean.parseBoolean(String.valueOf(component.getAnnotation(DISABLE_POLICIES_ANNOTATION)));
  }
}

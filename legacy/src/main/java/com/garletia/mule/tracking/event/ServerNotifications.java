/*
 * Decides whether a notification should be tracked, using an enable-default-events annotation in
 * the tracking namespace. For endpoint, message processor and component notifications, the
 * annotation on the element itself decides when present. Otherwise the flow's annotation can only
 * switch tracking on, and the default is off. Custom EventNotifications default to on unless their
 * processor says otherwise, and a notification with no source event is never enabled.
 */
package com.garletia.mule.tracking.event;

import javax.xml.namespace.QName;

import org.mule.api.AnnotatedObject;
import org.mule.api.component.Component;
import org.mule.api.construct.FlowConstruct;
import org.mule.api.context.notification.ServerNotification;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.api.processor.MessageProcessor;
import org.mule.context.notification.ComponentMessageNotification;
import org.mule.context.notification.EndpointMessageNotification;
import org.mule.context.notification.MessageProcessorNotification;

public class ServerNotifications {

	public static final String TRACKING_NAMESPACE_URI = "http://www.garletia.org/schema/mule/ee/tracking";
	
	/**
	 * Attribute read from element and flow annotations; its value is parsed by the AnnotatedObject
	 * overload below.
	 */
	private static final QName ENABLE_EVENT_ATTRIBUTE = new QName(TRACKING_NAMESPACE_URI, "enable-default-events");

	public static boolean isEventEnabled(ServerNotification notification) {
		if(notification instanceof EndpointMessageNotification) {
			return isEventEnabled((EndpointMessageNotification) notification);
		} else if (notification instanceof MessageProcessorNotification) {
			return isEventEnabled((MessageProcessorNotification) notification);
		} else if (notification instanceof ComponentMessageNotification) {
			return isEventEnabled((ComponentMessageNotification) notification);
		} else if (notification instanceof EventNotification) {
			return isEventEnabled((EventNotification) notification);
		}
		// Other notification types raise IllegalArgumentException instead of getting a default, so
		// callers have to pass only the four kinds dispatched above.
		throw new IllegalArgumentException("Unknown type " + notification.getClass().getName());
	}
	
	public static boolean isEventEnabled(EndpointMessageNotification notification) {
		if(notification.getSource() == null) {
			return false;
		}
		ImmutableEndpoint endpoint = notification.getImmutableEndpoint();
		if(endpoint instanceof AnnotatedObject) {
			Boolean eventEnabled = isEventEnabled((AnnotatedObject) endpoint);
			// An explicit element value wins in both directions: a flow set to true with an
			// endpoint set to false gives false.
			if(eventEnabled != null) {
				return eventEnabled;
			}
		}
		FlowConstruct flowConstruct = notification.getFlowConstruct();
		if(flowConstruct instanceof AnnotatedObject) {
			Boolean eventEnabled = isEventEnabled((AnnotatedObject) flowConstruct);
			// Only a true flow value counts here; a false or absent flow value falls through to
			// false.
			if(eventEnabled != null && eventEnabled) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean isEventEnabled(MessageProcessorNotification notification) {
		if(notification.getSource() == null) {
			return false;
		}
		MessageProcessor processor = notification.getProcessor();
		if(processor instanceof AnnotatedObject) {
			Boolean eventEnabled = isEventEnabled((AnnotatedObject) processor);
			if(eventEnabled != null) {
				return eventEnabled;
			}
		}
		// Here the flow comes from the source event rather than from the notification.
		FlowConstruct flowConstruct = notification.getSource().getFlowConstruct();
		if(flowConstruct instanceof AnnotatedObject) {
			Boolean eventEnabled = isEventEnabled((AnnotatedObject) flowConstruct);
			if(eventEnabled != null && eventEnabled) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean isEventEnabled(ComponentMessageNotification notification) {
		if(notification.getSource() == null) {
			return false;
		}
		Component component = notification.getComponent();
		if(component instanceof AnnotatedObject) {
			Boolean eventEnabled = isEventEnabled((AnnotatedObject) component);
			if(eventEnabled != null) {
				return eventEnabled;
			}
		}
		FlowConstruct flowConstruct = notification.getFlowConstruct();
		if(flowConstruct instanceof AnnotatedObject) {
			Boolean eventEnabled = isEventEnabled((AnnotatedObject) flowConstruct);
			if(eventEnabled != null && eventEnabled) {
				return true;
			}
		}
		return false;
	}
	
	public static boolean isEventEnabled(EventNotification notification) {
		if(notification.getSource() == null) {
			return false;
		}
		AbstractEventNotificationFiringMessageProcessor processor = notification.getProcessor();
		// The processor type extends AbstractAnnotatedObject, so it goes straight to the
		// annotation lookup without an instanceof check.
		Boolean eventEnabled = isEventEnabled(processor);
		if(eventEnabled != null) {
			return eventEnabled;
		}
		// Unlike the built-in kinds, custom events stay on unless the firing element sets the
		// attribute to false.
		return true;
	}

	public static Boolean isEventEnabled(AnnotatedObject annotatedObject) {
		Object enableDefault = annotatedObject.getAnnotation(ENABLE_EVENT_ATTRIBUTE);
		// Null means the attribute was not set, which lets callers fall back to the flow or to
		// their default.
		if(enableDefault == null) {
			return null;
		} else {
			// Only a case-insensitive true parses as true: TRUE gives true, while on, yes or 1
			// give false.
			return Boolean.valueOf(enableDefault.toString());
		}
	}
}

/*
 * Fires a named custom event whose meta-data is its own map merged with an optional template
 * looked up in the registry under the inherits name. Each merged key and value is trimmed, and
 * each value is evaluated as an expression against the current message, before the notification is
 * built with no transaction id.
 */
package com.garletia.mule.tracking.event;

import com.garletia.mule.tracking.config.EventTemplate;
import com.garletia.mule.tracking.i18n.TrackingMessages;

import java.util.HashMap;
import java.util.Map;

import org.mule.api.MuleEvent;
import org.mule.util.StringUtils;

public class EventMessageProcessor extends AbstractEventNotificationFiringMessageProcessor {

	protected String name;
	protected Map<String, String> metaData = new HashMap<String, String>();
	protected String inherits;

	@Override
	protected final EventNotification createNotification(MuleEvent event) {
		// expand inherited
		Map<String, String> allMetaData = new HashMap<String, String>(metaData);
		Map<String, String> expandedMetaDatas = new HashMap<String, String>();
		if(inherits != null) {
			try {
				// A missing template is only logged, and a registry object of another type fails
				// the cast and is caught below; in both cases the event still fires with the local
				// meta-data.
				EventTemplate template = (EventTemplate) muleContext.getRegistry().lookupObject(inherits);
				if(template == null) {
					if(LOGGER.isWarnEnabled()) {
						LOGGER.warn(TrackingMessages.nonExistingInheritedTemplate(inherits));
					}
				} else {
					// For example, local status=open merged with template status=closed gives
					// status=closed.
					allMetaData.putAll(template.getMetaData()); // this overrides current metaData
				}
			} catch (Exception e) {
				if(LOGGER.isWarnEnabled()) {
					LOGGER.warn(TrackingMessages.exceptionWhileAccessingInheritedTemplate(inherits), e);
				}
			}
		}
		for(Map.Entry<String, String> entry : allMetaData.entrySet()) {
			// Keys are trimmed too, so two keys that differ only by surrounding spaces collapse
			// into one entry, and whichever is iterated last wins.
			String key = StringUtils.trim(entry.getKey());
			String value = StringUtils.trim(entry.getValue());
			expandedMetaDatas.put(key, extractValue(value, event.getMessage()));
		}
		// create the event notification
		return createNotification(event, name, null, expandedMetaDatas);
	}

	public final void setEventName(String event) {
		name = event;
	}

	/**
	 * Replaces the default empty map; createNotification copies it before merging, so template
	 * entries never change this map.
	 */
	public void setMetaData(Map<String, String> data) {
		metaData = data;
	}

	public final void setInherits(String template) {
		inherits = template;
	}
}

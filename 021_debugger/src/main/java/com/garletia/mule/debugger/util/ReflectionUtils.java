/*
 * Reads a MuleMessage's "ownerThread" field by reflection, which gives back its AtomicReference to
 * a Thread. getOwnerThread uses searchField to find the field, then reads its value.
 */
package com.garletia.mule.debugger.util;

import java.lang.reflect.Field;
import java.util.concurrent.atomic.AtomicReference;

import org.mule.api.MuleMessage;

/**
 * Reflection utilities for runtime introspection.
 */
public class ReflectionUtils {

	public static final String OWNER_THREAD_FIELD_NAME = "ownerThread";

	public static Field searchField(Class<?> clazz, String fieldName) {
		Field field = null;

		// Checks the given class, then each superclass, stopping before Object. The first
		// non-synthetic field with that name wins, so a subclass field hides a superclass one.
		// Returns null if none matches.
		while (clazz != null && clazz != Object.class && field == null) {
			for (Field aField : clazz.getDeclaredFields()) {
				if (!aField.isSynthetic() && aField.getName().equals(fieldName)
						&& field == null) {
					field = aField;
					break;
				}
			}

			clazz = clazz.getSuperclass();
		}

		return field;
	}

	public static AtomicReference<Thread> getOwnerThread(MuleMessage message) {
		try {

			Field ownerThreadField = ReflectionUtils.searchField(
					message.getClass(), OWNER_THREAD_FIELD_NAME);
			if (ownerThreadField == null) {
				throw new RuntimeException(
						"Internal debugger error, Owner thread is not declare in class "
								+ message.getClass());
			}
			// Lets get read the field even when it is private.
			ownerThreadField.setAccessible(true);

			return (AtomicReference<Thread>) ownerThreadField.get(message);
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}
	}

}

/*
 * Builds Epic HAPI contexts that look for message model classes in the com.garletia.mule.epic
 * package before HAPI's standard ones. The two factories differ only in that one turns validation
 * off.
 */
package com.garletia.mule.transport.epic.util;

import ca.uhn.hl7v2.conf.store.DefaultCodeStoreRegistry;
import ca.uhn.hl7v2.parser.CustomModelClassFactory;
import ca.uhn.hl7v2.parser.ModelClassFactory;
import ca.uhn.hl7v2.validation.impl.ValidationContextFactory;

public class EpicUtil {

	private EpicUtil() {}

	/**
	 * Keeps the context's default validation context.
	 */
	public static EpicHapiContext createHapiContext() {
		EpicHapiContext epicHapiContext = new EpicHapiContext();
		epicHapiContext.setCodeStoreRegistry(new DefaultCodeStoreRegistry());

		ModelClassFactory cmf = new CustomModelClassFactory("com.garletia.mule.epic");
		epicHapiContext.setModelClassFactory(cmf);

		return epicHapiContext;
	}

	public static EpicHapiContext createHapiContextNoValidation() {
		EpicHapiContext epicHapiContext = new EpicHapiContext();

		// Turns off HAPI's validation rules so that messages which break them still parse; both
		// transformers use this variant.
		epicHapiContext.setValidationContext(ValidationContextFactory.noValidation());

		DefaultCodeStoreRegistry defaultCodeStoreRegistry = new DefaultCodeStoreRegistry();
		epicHapiContext.setCodeStoreRegistry(defaultCodeStoreRegistry);
		ModelClassFactory cmf = new CustomModelClassFactory("com.garletia.mule.epic");
		epicHapiContext.setModelClassFactory(cmf);

		return epicHapiContext;
	}
}

/*
 * Extends HAPI's default context so that its XML and generic parsers are Epic variants bound to
 * this context. All constructors pass straight to the superclass. The two parser getters build
 * their parser on first use and return that same instance afterwards.
 */
package com.garletia.mule.transport.epic.util;

import ca.uhn.hl7v2.DefaultHapiContext;
import ca.uhn.hl7v2.HapiContext;
import ca.uhn.hl7v2.parser.EpicGenericParser;
import ca.uhn.hl7v2.parser.GenericParser;
import ca.uhn.hl7v2.parser.ModelClassFactory;
import ca.uhn.hl7v2.parser.ParserConfiguration;
import ca.uhn.hl7v2.parser.XMLParser;
import ca.uhn.hl7v2.validation.ValidationContext;
import ca.uhn.hl7v2.validation.builder.ValidationRuleBuilder;

import java.util.concurrent.ExecutorService;

public class EpicHapiContext extends DefaultHapiContext {

	/**
	 * Both fields are null until the matching getter is first called.
	 */
	protected XMLParser xmlParser;
	protected GenericParser genericParser;

	public EpicHapiContext() {
		super();
	}

	public EpicHapiContext(ExecutorService executorService) {
		super(executorService);
	}

	public EpicHapiContext(ModelClassFactory modelClassFactory) {
		super(modelClassFactory);
	}

	public EpicHapiContext(ValidationContext validationContext) {
		super(validationContext);
	}

	public EpicHapiContext(ValidationRuleBuilder builder) {
		super(builder);
	}

	public EpicHapiContext(ParserConfiguration parserConfiguration,
			ValidationContext validationContext, ModelClassFactory modelClassFactory) {
		super(parserConfiguration, validationContext, modelClassFactory);
	}

	public EpicHapiContext(ParserConfiguration parserConfiguration,
			ValidationRuleBuilder builder, ModelClassFactory modelClassFactory) {
		super(parserConfiguration, builder, modelClassFactory);
	}

	public EpicHapiContext(HapiContext context) {
		super(context);
	}

	/**
	 * Synchronized so that concurrent first calls create only one parser per context.
	 */
	@Override
	public synchronized XMLParser getXMLParser() {
		if (xmlParser == null) {
			xmlParser = new EpicXMLParser(this);
		}

		return xmlParser;
	}

	@Override
	public synchronized GenericParser getGenericParser() {
		if (genericParser == null) {
			// The parser is given this context, so it parses with the context's validation, model
			// class factory and settings.
			genericParser = new EpicGenericParser(this);
		}

		return genericParser;
	}

}

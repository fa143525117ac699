/*
 * Expression function behind hl7. It parses the current payload into a HAPI message, then acts on
 * the argument count: with one argument it returns the field value at that Terser path, and with
 * two it sets that field and returns the changed message. With more than two arguments it returns
 * null.
 */
package com.garletia.mule.transport.hl7.el;

import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.util.Terser;

import com.garletia.mule.transport.hl7.util.HL7FormatConverter;

import org.mule.api.el.ExpressionLanguageContext;
import org.mule.api.el.ExpressionLanguageFunction;
import org.mule.el.context.MessageContext;

/**
 * A function to support usage of HAPI Terser functions within Mule Expressions
 */
public class TerserFunction implements ExpressionLanguageFunction 
{
    public TerserFunction()
    {
    }

    @Override
	public Object call(Object[] params, ExpressionLanguageContext context) {
		MessageContext msgContext = (MessageContext)context.getVariable("message");
		Object payload = msgContext.getPayload();
		try {
			// Parsing is done without strong validation, so fields can be read and written on
			// messages that fail strict checks.
			Message hapiMsg = HL7FormatConverter.toHAPIMessage(payload, false);
			Terser terser = new Terser(hapiMsg);

			String expression = (String) params[0];
			if (params.length == 1) {
				return terser.get(expression);
			}
			if (params.length != 2) {
				return null;
			}

			String value = (String) params[1];
			terser.set(expression, value);
			// The whole message is returned, not the value, so an expression can assign the result
			// back as the payload.
			return hapiMsg;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}
}

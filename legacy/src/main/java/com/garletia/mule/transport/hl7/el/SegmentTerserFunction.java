/*
 * Expression function behind hl7segment: it parses the current message payload into a HAPI message
 * and returns the Segment at the Terser path given as the single argument. With more than one
 * argument it returns null.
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
public class SegmentTerserFunction  implements ExpressionLanguageFunction 
{
    public SegmentTerserFunction()
    {
    }

    @Override
    public Object call(Object[] params, ExpressionLanguageContext context) {
		MessageContext msgContext = (MessageContext)context.getVariable("message");
		Object payload = msgContext.getPayload();
		try {
			// The payload is parsed without strong validation, so a message that fails strict
			// checks can still be inspected.
			Message hapiMsg = HL7FormatConverter.toHAPIMessage(payload, false);
			Terser terser = new Terser(hapiMsg);

			String expression = (String) params[0];
			if (params.length == 1) {
				return terser.getSegment(expression);
			}
		} catch (Exception e) {
			// Parse and Terser failures, and a call with no arguments, reach the expression
			// evaluator wrapped in an unchecked exception.
			throw new RuntimeException(e);
		}
		return null;
	}

}

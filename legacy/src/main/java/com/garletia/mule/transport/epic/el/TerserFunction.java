/*
 * Exposes an expression-language function that reads or writes one field of the current payload
 * through a HAPI Terser path. It parses the payload with a single HAPI context that is built once
 * and shared by all calls.
 */
package com.garletia.mule.transport.epic.el;

import ca.uhn.hl7v2.HapiContext;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.util.Terser;

import com.garletia.mule.transport.epic.util.EpicUtil;
import com.garletia.mule.transport.epic.util.HL7FormatConverter;

import org.mule.api.el.ExpressionLanguageContext;
import org.mule.api.el.ExpressionLanguageFunction;
import org.mule.el.context.MessageContext;

public class TerserFunction implements ExpressionLanguageFunction {

    private static HapiContext hapiContext;
    static {
    	hapiContext = EpicUtil.createHapiContextNoValidation();
    }

    public Object call(Object[] params, ExpressionLanguageContext context) 
	{
        MessageContext msgCtx = (MessageContext) context.getVariable("message");
        Object payload = msgCtx.getPayload();
        try {
        	Message hapiMsg = HL7FormatConverter.toHAPIMessage(payload, hapiContext);
        	Terser terser = new Terser(hapiMsg);
        	String expression = (String) params[0];
        	if( params.length == 1 ) {
        		// One argument reads a value: for example, a path such as PID-5-1 returns the text
        		// of that component.
        		return terser.get(expression);
        	}
        	else if( params.length == 2 ) {
        		// Two arguments write the value into the parsed message and return that message.
        		// This function does not put it back on the Mule message, so the caller must use
        		// the result.
        		String value = (String) params[1];
        		terser.set(expression, value);
        		return hapiMsg;
        	}
        	return null;
        } 
        catch( Exception ex ) {
        	// Every failure, including a missing first argument or a non-String argument, is
        	// rethrown unchecked.
        	throw new RuntimeException(ex);
        }
    }
}

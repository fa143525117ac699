/*
 * Exposes an expression-language function that parses the current Mule message payload into a HAPI
 * message and returns the segment that a Terser path selects, such as PID. One HAPI context, built
 * once in the static block, is shared by every call, and the payload itself is never changed.
 */
package com.garletia.mule.transport.epic.el;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.HapiContext;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.util.Terser;

import com.garletia.mule.transport.epic.util.EpicUtil;
import com.garletia.mule.transport.epic.util.HL7FormatConverter;

import org.mule.api.el.ExpressionLanguageContext;
import org.mule.api.el.ExpressionLanguageFunction;
import org.mule.el.context.MessageContext;

public class SegmentTerserFunction implements ExpressionLanguageFunction {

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
        	// Only the one-argument form is handled, and any larger argument count returns null.
        	// With no arguments, params[0] fails first, and that error is not caught here.
        	if( params.length == 1 ) {
        		return terser.getSegment(expression);
        	}
        	return null;
        } 
        catch( HL7Exception ex ) {
        	throw new RuntimeException(ex);
        }
    }
}

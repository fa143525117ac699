/*
 * Makes two HAPI-based functions available to Mule expressions. initialise creates one
 * TerserFunction and one SegmentTerserFunction, and configureContext declares them under the names
 * hl7 and hl7segment. configureContext hands over the fields as they stand, so it has to run after
 * initialise.
 */
package com.garletia.mule.transport.hl7.el;

import org.mule.api.MuleContext;
import org.mule.api.context.MuleContextAware;
import org.mule.api.el.ExpressionLanguageContext;
import org.mule.api.el.ExpressionLanguageExtension;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.InitialisationException;

/**
 * Extension to register the expression language extensions for HL7 operations.
 */
public class HL7ExpressionLanguageExtension implements ExpressionLanguageExtension, MuleContextAware, Initialisable
{

    private MuleContext muleContext;
    
	private TerserFunction hapiTerserFunction;
	private SegmentTerserFunction hapiSegmentTerserFunction;

	@Override
	public void configureContext(ExpressionLanguageContext context) {
		// Expressions reach these functions by name, for example hl7('/PID-5') or
		// hl7segment('/PID'), so changing a name breaks those expressions.
		context.declareFunction("hl7", hapiTerserFunction);
		context.declareFunction("hl7segment", hapiSegmentTerserFunction);
	}
	
	@Override
	public void initialise() throws InitialisationException {
		// One instance of each function serves every evaluation, so neither function may hold
		// per-call state.
		hapiTerserFunction = new TerserFunction();
		hapiSegmentTerserFunction = new SegmentTerserFunction();
	}
	
    @Override
    public void setMuleContext(MuleContext context)
    {
        this.muleContext = context;
    }


}

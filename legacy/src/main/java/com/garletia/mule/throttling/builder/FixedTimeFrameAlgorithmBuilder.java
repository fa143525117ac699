/*
 * Builds, for a given id, a composite algorithm holding one fixed-window algorithm per configured
 * rate limit, so a request must satisfy all of them. The Mule context, base identifier and list of
 * limits are injected through setters and must be set before build is called.
 */
package com.garletia.mule.throttling.builder;

import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithm;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.context.MuleContextAware;

public class FixedTimeFrameAlgorithmBuilder implements PersistenceAwareThrottlingAlgorithmBuilder, MuleContextAware {

    private MuleContext muleContext;
	private String algorithmUniqueIdentifier;
	private List<RateLimit> rateLimits;
	
    /**
     * An empty limit list yields an empty composite, which allows every request.
     */
    public ThrottlingAlgorithm build(String id, MuleEvent event) {
    	CompositeThrottlingAlgorithm compositeThrottlingAlgorithm = new CompositeThrottlingAlgorithm();
        int suffix = 0;
        for (RateLimit rateLimit : rateLimits) {
        	// The list index at the end keeps ids distinct when the same limit appears twice.
        	// Example: identifier p, id client and 5 requests per 1000 ms at index 0 give
        	// p_client_5_1000_0.
        	String algorithmUniqueIdentifier = this.algorithmUniqueIdentifier + "_" + id + "_" + rateLimit.getMaximumRequestsPerPeriod() + "_" + rateLimit.getTimePeriodMillis() + "_" + suffix;
        	
		    EnhancedFixedTimeFrameAlgorithmBuilder fixedTimeFrameAlgorithmBuilder = new EnhancedFixedTimeFrameAlgorithmBuilder(muleContext, algorithmUniqueIdentifier);
            fixedTimeFrameAlgorithmBuilder.setMaximumRequestsPerPeriod(rateLimit.getMaximumRequestsPerPeriod());
            fixedTimeFrameAlgorithmBuilder.setPeriod(new MillisPeriod(rateLimit.getTimePeriodMillis()));
            fixedTimeFrameAlgorithmBuilder.setRenewalDate(new DateTime());
            compositeThrottlingAlgorithm.add(fixedTimeFrameAlgorithmBuilder.build());
            suffix++;
		}

        return compositeThrottlingAlgorithm;
    }

	public void setAlgorithmUniqueIdentifier(String algorithmUniqueIdentifier) {
		this.algorithmUniqueIdentifier = algorithmUniqueIdentifier;
	}
	
	public void setMuleContext(MuleContext context) {
        this.muleContext = context;
    }

	public void setRateLimits(List<RateLimit> rateLimits) {
		this.rateLimits = rateLimits;
	}

    @Override
    public List<PersistenceAwareThrottlingAlgorithm> getCachedAlgorithms() {
        // Returns a new empty list on every call, since this builder keeps no algorithms of its
        // own.
        return new ArrayList<PersistenceAwareThrottlingAlgorithm>();
    }
}

package com.garletia.mule.throttling.builder;

import com.garletia.mule.throttling.algorithm.api.ThrottlingAlgorithm;

import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.context.MuleContextAware;

/**
 * {@link ThrottlingAlgorithmBuilder} that delegates to the rolling time frame algorithm builder of the
 * algorithm API, giving every built algorithm an identifier made of the configured identifier, the maximum
 * requests per period, the time period and the id it is built for.
 */
public class RollingTimeFrameAlgorithmBuilder implements ThrottlingAlgorithmBuilder, MuleContextAware
{

    private long maximumRequestsPerPeriod;
    private long timePeriodMillis;
    private String algorithmUniqueIdentifier;
    private MuleContext muleContext;

    public RollingTimeFrameAlgorithmBuilder()
    {
    }

    @Override
    public ThrottlingAlgorithm build(String applicationId, MuleEvent event)
    {
        // The context must be set before build is called, because the delegate builder receives it
        // directly.
        com.garletia.mule.throttling.algorithm.api.RollingTimeFrameAlgorithmBuilder rollingTimeFrameAlgorithmBuilder = new com.garletia.mule.throttling.algorithm.api.RollingTimeFrameAlgorithmBuilder(muleContext);
        rollingTimeFrameAlgorithmBuilder.setMaximumRequestsPerPeriod(this.maximumRequestsPerPeriod);
        rollingTimeFrameAlgorithmBuilder.setTimePeriodMillis(this.timePeriodMillis);
        // Example: identifier "api", 10 requests, 60000 ms and id "app1" give "api_10_60000_app1",
        // so builders with different limits or ids never share state.
        rollingTimeFrameAlgorithmBuilder.setAlgorithmUniqueIdentifier(this.algorithmUniqueIdentifier + "_" + this.maximumRequestsPerPeriod + "_" + this.timePeriodMillis + "_" + applicationId);
        return rollingTimeFrameAlgorithmBuilder.build();
    }

    public void setMaximumRequestsPerPeriod(long maximumRequestsPerPeriod)
    {
        this.maximumRequestsPerPeriod = maximumRequestsPerPeriod;
    }

    public void setTimePeriodMillis(long timePeriodMillis)
    {
        this.timePeriodMillis = timePeriodMillis;
    }

    public void setAlgorithmUniqueIdentifier(String algorithmUniqueIdentifier)
    {
        this.algorithmUniqueIdentifier = algorithmUniqueIdentifier;
    }

    @Override
    public void setMuleContext(MuleContext context)
    {
        this.muleContext = context;
    }
}

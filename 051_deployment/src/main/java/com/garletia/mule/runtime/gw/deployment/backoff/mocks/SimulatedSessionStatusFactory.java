/*
 * Factory that hands out simulated API platform sessions: each create() builds a
 * SimulatedApiPlatformSession from the shared BackoffSimulation and the current iteration, which
 * starts at 1.
 */
package com.garletia.mule.runtime.gw.deployment.backoff.mocks;

import com.garletia.anypoint.test.backoff.engine.BackoffSimulation;
import com.garletia.mule.runtime.gw.client.session.ApiPlatformSession;
import com.garletia.mule.runtime.gw.client.session.factory.ApiPlatformSessionFactory;

public class SimulatedSessionStatusFactory implements ApiPlatformSessionFactory
{

    private final BackoffSimulation simulation;
    private int iteration;

    public SimulatedSessionStatusFactory(BackoffSimulation simulation)
    {
        this.simulation = simulation;
        this.iteration = 1;
    }

    public SimulatedSessionStatusFactory iteration(int ith)
    {
        // Stores ith plus one, so iteration(0) gives the same iteration, 1, as a freshly built
        // factory; it returns this so calls can be chained.
        this.iteration = ith + 1;
        return this;
    }


    @Override
    public ApiPlatformSession create()
    {
        return new SimulatedApiPlatformSession(iteration, simulation);
    }

}

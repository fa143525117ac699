/*
 * Holds the retry timing used when gateway calls fail with outage status codes. It keeps two step
 * counts, two integer delay functions (one for backing off, one for backing on), the status codes
 * that count as failures, a failure percentage and a fast-recovery flag. Instances come only from
 * the nested Builder, which fills every value from defaults and from the gateway's platform client
 * before any setter runs. The gateway configuration is kept rather than read once, so the platform
 * client's backoff switch is checked on each status-code query instead of at build time.
 */
package com.garletia.mule.runtime.gw.backoff.configuration;

import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.backoff.function.BoundedExponentialFunction;
import com.garletia.mule.runtime.gw.backoff.function.Round;
import com.garletia.mule.runtime.gw.backoff.function.dispersion.RangeDispersant;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

public class BackoffConfiguration
{

    public static final double DEFAULT_BACKOFF_BASE = 2.5D;
    public static final double DEFAULT_BACKOFF_MULTIPLIER = 14;
    public static final double DEFAULT_BACKOFF_DISPERSION = 0.6;
    public static final int DEFAULT_BACKOFF_STEPS = 5;

    public static final double DEFAULT_BACKON_BASE = 2.5D;
    public static final double DEFAULT_BACKON_MULTIPLIER = 14;
    public static final double DEFAULT_BACKON_DISPERSION = 0.3;
    public static final int DEFAULT_BACKON_STEPS = 3;

    public static final double DEFAULT_FAILURE_PERCENTAGE = 100D;

    /**
     * Set by the Builder from the same steps argument as backoffFunction, so it equals that
     * function's maximum exponent.
     */
    private final int backoffSteps;
    private final int backonSteps;
    private final Function<Integer, Integer> backoffFunction;
    private final Function<Integer, Integer> backonFunction;
    /**
     * The same list reference the Builder held, not a copy.
     */
    private final List<Integer> statusCodes;
    private final double failurePercentage;
    private final GatewayConfiguration gatewayConfiguration;
    private boolean fastRecovery;

    protected BackoffConfiguration(final Builder builder)
    {
        this.backoffSteps = builder.backoffSteps;
        this.backonSteps = builder.backonSteps;
        this.backoffFunction = builder.backoffFunction;
        this.backonFunction = builder.backonFunction;
        this.statusCodes = builder.statusCodes;
        this.failurePercentage = builder.failurePercentage;
        this.fastRecovery = builder.fastRecovery;
        this.gatewayConfiguration = builder.gatewayConfiguration;
    }

    public int backoffSteps()
    {
        return backoffSteps;
    }

    public int backonSteps()
    {
        return backonSteps;
    }

    public List<Integer> statusCodes()
    {
        // The switch is read on every call, so turning backoff off on the platform client makes
        // this return a fresh empty list without rebuilding the configuration. An empty list means
        // no status code triggers backoff.
        return backoffEnabled() ? statusCodes : new ArrayList<>();
    }

    public double failurePercentage()
    {
        return failurePercentage;
    }

    public Function<Integer, Integer> backoff()
    {
        return this.backoffFunction;
    }

    public Function<Integer, Integer> backon()
    {
        return this.backonFunction;
    }

    public boolean isFastRecovery()
    {
        return fastRecovery;
    }

    private boolean backoffEnabled()
    {
        return this.gatewayConfiguration.platformClient().backoffEnabled();
    }

    public static class Builder
    {

        private final GatewayConfiguration gatewayConfiguration;
        private boolean fastRecovery = false;
        private int backoffSteps;
        private int backonSteps;
        private Function<Integer, Integer> backoffFunction;
        private Function<Integer, Integer> backonFunction;
        private List<Integer> statusCodes;
        private double failurePercentage;

        public Builder(GatewayConfiguration gatewayConfiguration)
        {
            // Status codes start as the platform client's outage codes, so platformClient() must
            // already return a client here or construction fails with a NullPointerException.
            this.statusCodes = gatewayConfiguration.platformClient().getOutagesStatusCodes();
            this.backoffSteps = DEFAULT_BACKOFF_STEPS;
            this.backonSteps = DEFAULT_BACKON_STEPS;
            this.failurePercentage = DEFAULT_FAILURE_PERCENTAGE;
            this.gatewayConfiguration = gatewayConfiguration;

            // These calls build both functions and also overwrite the step counts set just above.
            // Backoff uses exponents 0 to 5 and backon uses 0 to 3. With base 2.5 and multiplier
            // 14, the highest backoff value before dispersion is 14 * 2.5^5 ≈ 1367.19 and the
            // highest backon value is 14 * 2.5^3 = 218.75.
            this.backoff(DEFAULT_BACKOFF_BASE, DEFAULT_BACKOFF_MULTIPLIER, DEFAULT_BACKOFF_DISPERSION, DEFAULT_BACKOFF_STEPS);
            this.backon(DEFAULT_BACKON_BASE, DEFAULT_BACKON_MULTIPLIER, DEFAULT_BACKON_DISPERSION, DEFAULT_BACKON_STEPS);

        }

        public Builder backoff(double base, double multiplier, int steps, Function<Double, Double> dispersant)
        {
            // steps becomes the maximum exponent with 0 as the minimum, so any input above steps
            // repeats the last delay. The Double result is wrapped in Round so the stored function
            // fits Function<Integer, Integer>.
            this.backoffFunction = new Round(new BoundedExponentialFunction(base, 0, steps, multiplier, dispersant));
            this.backoffSteps = steps;
            return this;
        }

        /**
         * Argument order differs from the other overload: dispersion comes before steps here and
         * after it there. The dispersant is built as a RangeDispersant from the dispersion and
         * 1.0.
         */
        public Builder backoff(double base, double multiplier, double dispersion, int steps)
        {
            return this.backoff(base, multiplier, steps, new RangeDispersant(dispersion, 1.0));
        }

        public Builder backon(double base, double multiplier, int steps, Function<Double, Double> dispersant)
        {
            // Same construction as backoff, but it only replaces the backon function and backon
            // step count.
            this.backonFunction = new Round(new BoundedExponentialFunction(base, 0, steps, multiplier, dispersant));
            this.backonSteps = steps;
            return this;
        }

        public Builder backon(double base, double multiplier, double dispersion, int steps)
        {
            return this.backon(base, multiplier, steps, new RangeDispersant(dispersion, 1.0));
        }

        public Builder statusCodes(List<Integer> statusCodes)
        {
            this.statusCodes = statusCodes;
            return this;
        }

        public Builder statusCodes(Integer... statusCodes)
        {
            // Arrays.asList returns a fixed-size list backed by the array, so add or remove on the
            // list later returned by statusCodes() throws UnsupportedOperationException.
            return statusCodes(Arrays.asList(statusCodes));
        }

        public Builder failurePercentage(double failurePercentage)
        {
            this.failurePercentage = failurePercentage;
            return this;
        }

        public Builder fastRecovery()
        {
            this.fastRecovery = true;
            return this;
        }

        public BackoffConfiguration build()
        {
            // The constructor copies references, so a status-code list passed to the Builder is
            // shared with the built configuration.
            return new BackoffConfiguration(this);
        }

    }

}

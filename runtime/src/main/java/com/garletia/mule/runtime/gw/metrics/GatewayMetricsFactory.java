/*
 * Builds and wires the metrics adapter only when metrics are enabled and the platform client is
 * not in offline mode, and otherwise returns an empty Optional. One size-limited event queue and
 * one single-thread scheduled pool are created and shared. GatewayMetrics writes events into the
 * queue, MetricsScheduler reads from it, and both the status task and the scheduler run on the
 * same pool. After the periodic status schedule starts, the adapter is registered as a policy and
 * API deployment listener, and the request tracker as an API deployment listener.
 */
package com.garletia.mule.runtime.gw.metrics;

import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.deployment.api.ApiService;
import com.garletia.mule.runtime.gw.metrics.event.Event;
import com.garletia.mule.runtime.gw.metrics.event.status.ApiRequestsTracker;
import com.garletia.mule.runtime.gw.metrics.processor.QueueEventProcessor;
import com.garletia.mule.runtime.gw.metrics.sender.MetricsScheduler;
import com.garletia.mule.runtime.gw.policies.service.PolicyDeploymentTracker;
import com.garletia.mule.runtime.gw.queue.SizeLimitedQueue;
import com.garletia.mule.runtime.gw.queue.SizeLimitedQueueFactory;
import com.garletia.mule.runtime.gw.util.NamedThreadFactory;

import java.util.ArrayDeque;
import java.util.Optional;
import java.util.Random;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;

import org.mule.runtime.module.deployment.api.DeploymentService;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GatewayMetricsFactory {

    private static final Logger LOGGER = LoggerFactory.getLogger(GatewayMetricsFactory.class);
    private static final int TO_SECONDS = 60;

    public static final String AGW_METRICS_COLLECTOR_THREAD_NAME = "agw-metrics-collector";

    public Optional<GatewayMetricsAdapter> from(String runtimeId,
                                                ApiPlatformClient apiPlatformClient,
                                                GatewayConfiguration configuration,
                                                DeploymentService deploymentService,
                                                ApiService apiService,
                                                PolicyDeploymentTracker policyTracker) {
        // If either condition fails, no queue, thread or listener is created.
        if (configuration.metrics().metricsEnabled() && !configuration.platformClient().isOfflineModeEnabled()) {
            // The same queue instance goes to the producer side (QueueEventProcessor) and to the
            // consumer side (MetricsScheduler).
            SizeLimitedQueue<Event> queue = queue(configuration.metrics().getMetricsCapacity());
            // The pool has a single thread, so status generation and scheduler work never run at
            // the same time. Because the pool is shared, disposing the VariableRateExecutorService
            // shuts it down for the MetricsScheduler too.
            ScheduledExecutorService executorService = Executors.newScheduledThreadPool(1, new NamedThreadFactory(AGW_METRICS_COLLECTOR_THREAD_NAME));
            int statusFrequency = configuration.metrics().getMetricsStatusFrequency();
            // The status frequency sets both the first run's random delay and the period.
            VariableRateExecutorService variableRateExecutorService = new VariableRateExecutorService(executorService, startingDelay(statusFrequency));

            ApiRequestsTracker apiRequestsTracker = new ApiRequestsTracker(apiService);

            GatewayMetricsAdapter gatewayMetricsAdapter = new GatewayMetricsAdapter(
                    new GatewayMetrics(new QueueEventProcessor(queue)),
                    deploymentService,
                    apiService,
                    policyTracker,
                    variableRateExecutorService,
                    apiRequestsTracker,
                    new MetricsScheduler(runtimeId, queue, apiPlatformClient, executorService));

            // The status schedule starts before the listeners are registered.
            gatewayMetricsAdapter.generateStatusAtRate(statusFrequency);
            policyTracker.addPolicyDeploymentListener(gatewayMetricsAdapter);
            apiService.addDeploymentListener(gatewayMetricsAdapter);
            // The request tracker listens to API deployments on its own, separately from the
            // adapter.
            apiService.addDeploymentListener(apiRequestsTracker);
            return Optional.of(gatewayMetricsAdapter);
        } else {
            LOGGER.debug("Gateway metrics module is disabled, no gateway usage metrics will be generated.");
            return Optional.empty();
        }
    }

    /**
     * Random delay between a tenth of the maximum and the maximum, so that runtimes do not report all at once.
     */
    private int startingDelay(int maximum) {
        final int min = maximum / 10;
        final int max = maximum - min;
        // Random.nextInt needs a positive bound, so a maximum of 0 returns 0 and negative maxima
        // return min directly. For example, a maximum of 5 gives min 0 and max 5, so the delay is
        // 0 to 4.
        if (max <= 0) {
            return min;
        }
        // With a maximum of 60, min is 6 and max is 54, so the result falls in 6 to 59.
        return min + new Random().nextInt(max);
    }

    SizeLimitedQueue<Event> queue(int queueCapacity) {
        // The backing ArrayDeque is presized to the queue's capacity.
        return new SizeLimitedQueueFactory().createConcurrentCircularQueue(new ArrayDeque<>(queueCapacity), queueCapacity);
    }
}

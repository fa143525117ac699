package com.garletia.mule.runtime.gw.metrics.sender;

import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.backoff.scheduler.runnable.BackoffRunnable;
import com.garletia.mule.runtime.gw.backoff.session.BackoffBarrier;
import com.garletia.mule.runtime.gw.backoff.session.SessionMetadata;
import com.garletia.mule.runtime.gw.retry.session.ErrorSessionMetadata;
import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.client.session.metadata.ApiPlatformSessionMetadata;
import com.garletia.mule.runtime.gw.metrics.event.Event;
import com.garletia.mule.runtime.gw.metrics.serialization.EventMapper;
import com.garletia.mule.runtime.gw.queue.SizeLimitedQueue;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A {@link BackoffRunnable} that take events from a queue, serialize them and
 * sends the serialized events to a client.
 */
public class MetricsSenderRunnable extends BackoffRunnable {

    private static final Logger LOGGER = LoggerFactory.getLogger(MetricsSenderRunnable.class);

    private final EventMapper eventMapper;
    private final SizeLimitedQueue<Event> senderEventQueue;
    private final ApiPlatformClient apiPlatformClient;
    /**
     * Kept here as well as in the superclass, because each run reads its status codes to decide
     * whether a posted batch counts as failed.
     */
    private BackoffConfiguration backoffConfiguration;

    public MetricsSenderRunnable(EventMapper eventMapper, SizeLimitedQueue<Event> senderEventQueue,
                                 ApiPlatformClient apiPlatformClient, BackoffConfiguration backoffConfiguration,
                                 BackoffBarrier backoffBarrier) {
        super(backoffConfiguration, backoffBarrier);
        this.backoffConfiguration = backoffConfiguration;

        this.eventMapper = eventMapper;
        this.senderEventQueue = senderEventQueue;
        this.apiPlatformClient = apiPlatformClient;
    }

    /**
     * Drains the queue, posts the batch and reports the outcome to the backoff logic. A post or an
     * idle run gives status-code metadata. A throw from serializing or posting gives error
     * metadata.
     */
    @Override
    protected SessionMetadata execute() {
        // Stays 200 when the queue is empty, so an idle run is reported as a success.
        int statusCode = 200;
        // The queue is fully drained before posting, so one run sends every pending event in a
        // single request.
        List<Event> events = getEvents();
        try {
            if (!events.isEmpty()) {
                statusCode = this.apiPlatformClient.postMetrics(this.eventMapper.serialize(events));
                // Only the codes listed in the backoff configuration count as failure; any other
                // code, even an error code, drops the batch.
                if (isFailureStatusCode(statusCode)) {
                    preserveEvents(events);
                }
            }
        } catch (Throwable throwable) {
            LOGGER.debug("Unable to post metrics.", throwable);
            // Events go back on the queue for the next run; the size limit may discard some of
            // them.
            preserveEvents(events);
            // Exceptions give error metadata in place of a status code so the backoff logic still
            // sees a failure.
            return new ErrorSessionMetadata();
        }
        return new ApiPlatformSessionMetadata(statusCode);
    }

    /**
     * Adds events back to the queue
     *
     * @param events the events to preserve
     */
    private void preserveEvents(List<Event> events) {
        // Re-adds events one at a time; events queued meanwhile may now come before them.
        events.forEach(senderEventQueue::add);
    }

    /**
     * Check if a status code is considered as failure or not.
     *
     * @param statusCode the status code to check
     * @return true if the status code is considered as failure, false otherwise
     */
    private boolean isFailureStatusCode(int statusCode) {
        // With an empty code list, no status counts as failure, so every posted batch leaves the
        // queue for good.
        return backoffConfiguration.statusCodes().contains(statusCode);
    }

    /**
     * Retrieves all events from the queue and adds them to a list
     *
     * @return A list of metric events
     */
    private List<Event> getEvents() {
        List<Event> events = new ArrayList<>();
        // An empty Optional ends the drain. The first retrieve can already be empty, and then the
        // list stays empty and nothing is posted.
        Optional<Event> event = this.senderEventQueue.retrieve();
        // Stops at the first empty retrieve, so events added during draining may or may not join
        // this batch.
        while (event.isPresent()) {
            events.add(event.get());
            event = this.senderEventQueue.retrieve();
        }
        return events;
    }
}

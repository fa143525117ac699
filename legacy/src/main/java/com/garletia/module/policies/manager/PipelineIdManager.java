/*
 * Gives each Flow a random UUID that is created on first request and reused afterwards, through a
 * single shared instance. The map holds its keys weakly, so an entry goes away once its flow is no
 * longer reachable.
 */
package com.garletia.module.policies.manager;

import java.util.Map;
import java.util.Collections;
import java.util.WeakHashMap;

import org.mule.construct.Flow;
import org.mule.util.UUID;

public class PipelineIdManager {

    private static final PipelineIdManager instance = new PipelineIdManager();

    /**
     * The map is synchronized because the single instance can be used from several threads.
     */
    private final Map<Flow, String> pipelineIds = Collections.synchronizedMap(new WeakHashMap<Flow, String>());

    private PipelineIdManager(){
    }

    public static PipelineIdManager getInstance() {
        return instance;
    }

    public String getPipelineId(Flow flow) {
        if (!pipelineIds.containsKey(flow)) {
            pipelineIds.put(flow, UUID.getUUID());
        }
        return pipelineIds.get(flow);
    }
}

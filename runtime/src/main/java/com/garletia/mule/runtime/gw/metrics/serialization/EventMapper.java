package com.garletia.mule.runtime.gw.metrics.serialization;

import com.garletia.mule.runtime.gw.metrics.event.ApiDeployed;
import com.garletia.mule.runtime.gw.metrics.event.ApiUndeployed;
import com.garletia.mule.runtime.gw.metrics.event.Event;
import com.garletia.mule.runtime.gw.metrics.event.EventVisitor;
import com.garletia.mule.runtime.gw.metrics.event.PolicyApplied;
import com.garletia.mule.runtime.gw.metrics.event.PolicyRemoved;
import com.garletia.mule.runtime.gw.metrics.event.information.GatewayInformation;
import com.garletia.mule.runtime.gw.metrics.event.status.GatewayStatus;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serializes a batch of metrics events as the JSON the platform takes: the runtime's id and the
 * events, each with its type.
 */
public class EventMapper {

  /**
   * Gives the "type" tag of each event kind. These tag strings are written into the posted JSON,
   * so renaming one changes what the platform receives.
   */
  private static final EventVisitor<String> TYPE = new EventVisitor<String>() {

    public String visit(ApiDeployed event) {
      return "api_deployed";
    }

    public String visit(ApiUndeployed event) {
      return "api_undeployed";
    }

    public String visit(GatewayInformation event) {
      return "gateway_information";
    }

    public String visit(GatewayStatus event) {
      return "gateway_status";
    }

    public String visit(PolicyApplied event) {
      return "policy_applied";
    }

    public String visit(PolicyRemoved event) {
      return "policy_removed";
    }
  };

  private final String runtimeId;
  private final ObjectMapper objectMapper = new ObjectMapper();

  public EventMapper(String runtimeId) {
    this.runtimeId = runtimeId;
  }

  @SuppressWarnings("unchecked")
  public String serialize(List<Event> events) throws JsonProcessingException {
    List<Map<String, Object>> serialized = new ArrayList<>();
    for (Event event : events) {
      Map<String, Object> entry = new LinkedHashMap<>();
      entry.put("type", event.accept(TYPE));
      // Added after the tag, so an event property that is itself named "type" would replace the
      // tag.
      entry.putAll(objectMapper.convertValue(event, Map.class));
      serialized.add(entry);
    }
    Map<String, Object> body = new LinkedHashMap<>();
    body.put("runtimeId", runtimeId);
    body.put("events", serialized);
    return objectMapper.writeValueAsString(body);
  }
}

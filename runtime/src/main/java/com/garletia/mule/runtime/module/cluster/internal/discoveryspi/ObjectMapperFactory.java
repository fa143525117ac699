/*
 * Builds a new ObjectMapper on each call. It leaves out null fields when writing, adds no type
 * information, and ignores unknown JSON fields when reading, so extra fields sent by the service
 * do not fail parsing.
 */
package com.garletia.mule.runtime.module.cluster.internal.discoveryspi;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

public class ObjectMapperFactory {

  private ObjectMapperFactory() {}

  public static ObjectMapper getObjectMapper() {
    ObjectMapper objectMapper = new ObjectMapper();
    objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL).deactivateDefaultTyping();
    objectMapper.disable(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES);
    return objectMapper;
  }
}

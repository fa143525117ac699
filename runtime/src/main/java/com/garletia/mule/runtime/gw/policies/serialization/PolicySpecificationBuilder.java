package com.garletia.mule.runtime.gw.policies.serialization;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.dataformat.yaml.YAMLFactory;
import com.garletia.mule.runtime.gw.model.EmptyPolicySpecification;
import com.garletia.mule.runtime.gw.model.PolicySpecification;
import com.garletia.mule.runtime.gw.model.ValidPolicySpecification;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads a policy template's YAML specification; a missing or unreadable file gives an {@link EmptyPolicySpecification}.
 */
public class PolicySpecificationBuilder {

  private static final Logger LOGGER = LoggerFactory.getLogger(PolicySpecificationBuilder.class);

  private final ObjectMapper mapper = new ObjectMapper(new YAMLFactory());
  /**
   * The last withFile call wins, and build can be called again with the same file.
   */
  private File file;

  public PolicySpecificationBuilder withFile(File file) {
    this.file = file;
    return this;
  }

  public PolicySpecification build() {
    // A directory passes this check, fails in the mapper and so also gives an empty specification,
    // with a warning.
    if (file == null || !file.exists()) {
      return new EmptyPolicySpecification();
    }
    try {
      return mapper.readValue(file, ValidPolicySpecification.class);
    } catch (Exception e) {
      LOGGER.warn("Policy specification {} could not be read: {}", file, e.getMessage());
      return new EmptyPolicySpecification();
    }
  }
}

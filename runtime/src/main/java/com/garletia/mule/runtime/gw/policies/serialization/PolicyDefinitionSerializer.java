/*
 * Converts policy definitions to and from indented JSON through one Jackson mapper and an
 * intermediate DTO. Files and JSON trees from the platform both become a DTO first. A private
 * method then turns the DTO into an online or offline definition, depending on its online flag.
 * Offline files take a stricter path: the DTO is validated before any domain object is built, the
 * policy id comes from the file name, and read failures are wrapped in
 * OfflinePolicyDeserializationException. Small helpers adapt pointcuts, API keys and the template
 * key, and both paths use them.
 */
package com.garletia.mule.runtime.gw.policies.serialization;

import com.fasterxml.jackson.annotation.JsonInclude;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.SerializationFeature;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.policy.HttpResourcePointcut;
import com.garletia.mule.runtime.gw.api.policy.PolicyTemplateKey;
import com.garletia.mule.runtime.gw.model.PolicyConfiguration;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.policies.OfflinePolicyDefinition;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import org.apache.commons.lang3.StringUtils;

public class PolicyDefinitionSerializer {

  private ObjectMapper objectMapper = new ObjectMapper();

  /**
   * Null fields are left out of written JSON. A single object is accepted where a list is
   * expected, so an apis value given as one object reads as a one-element list.
   */
  public PolicyDefinitionSerializer() {
    objectMapper.setSerializationInclusion(JsonInclude.Include.NON_NULL);
    objectMapper.enable(DeserializationFeature.ACCEPT_SINGLE_VALUE_AS_ARRAY);
    objectMapper.enable(SerializationFeature.INDENT_OUTPUT);
  }

  public void serializeToFile(PolicyDefinition policyDefinition, File destFile) throws IOException {
    FileWriter fileWriter = new FileWriter(destFile);
    objectMapper.writeValue(fileWriter, PolicyDefinitionDto.from(policyDefinition));
  }

  public PolicyDefinition deserializeFromFile(File file) throws IOException {
    return deserialize(objectMapper.readValue(new FileReader(file), PolicyDefinitionDto.class));
  }

  /**
   * A definition in the same JSON form, as the API platform sends it.
   */
  public PolicyDefinition deserialize(JsonNode json) throws IOException {
    return deserialize(objectMapper.treeToValue(json, PolicyDefinitionDto.class));
  }

  /**
   * An online DTO keeps its version and configuration version. An offline one drops the version
   * and becomes an OfflinePolicyDefinition, though its configuration still carries the DTO's
   * configuration version.
   */
  private PolicyDefinition deserialize(PolicyDefinitionDto dto) {
    List<HttpResourcePointcut> resourcePointcuts = resourcePointcuts(dto);
    PolicyConfiguration policyConfiguration = new PolicyConfiguration(dto.getConfiguration(), dto.getConfigurationVersion());
    return dto.getOnline() ? new PolicyDefinition(dto.getId(), dto.getVersion(), adaptDtoKey(dto.getTemplateKey()), apiKeys(dto.getApis()), resourcePointcuts, dto.getOrder(), policyConfiguration) : new OfflinePolicyDefinition(dto.getId(), adaptDtoKey(dto.getTemplateKey()), apiKeys(dto.getApis()), resourcePointcuts, dto.getOrder(), policyConfiguration);
  }

  public OfflinePolicyDefinition deserializeOfflineFromFile(File file) {
    try {
      PolicyDefinitionDto dto = objectMapper.readValue(new FileReader(file), PolicyDefinitionDto.class);
      // Validation runs before mapping because the helpers below dereference the template key and
      // the API list without null checks.
      validateOfflineDefinition(dto); 

      List<HttpResourcePointcut> resourcePointcuts = resourcePointcuts(dto);
      // Unlike the generic path, the configuration here is built without a version, and the id
      // comes from the file name, not the JSON.
      PolicyConfiguration policyConfiguration = new PolicyConfiguration(dto.getConfiguration());
      return new OfflinePolicyDefinition(policyIdFromFile(file), adaptDtoKey(dto.getTemplateKey()), apiKeys(dto.getApis()), resourcePointcuts, dto.getOrder(), policyConfiguration);
    } catch (IOException e) {
        throw new OfflinePolicyDeserializationException("Cannot read offline policy definition from " + file, e);
    }    
  }
    
  private List<HttpResourcePointcut> resourcePointcuts(PolicyDefinitionDto dto) {
    // A missing pointcuts block yields an empty mutable list rather than null.
    return dto.getPointcuts() != null ? dto.getPointcuts().getResources().stream()
                                                                         .map(resourceDTO -> new HttpResourcePointcut(resourceDTO.getPath(), resourceDTO.getMethod()))
                                                                         .collect(Collectors.toList())
                                                                         : new ArrayList<>();
  }

  private List<ApiKey> apiKeys(List<PolicyDefinitionDto.APIKeyDTO> apiKeyDTOs) {
    return apiKeyDTOs
           .stream()
           .map(apiKeyDTO -> new ApiKey(apiKeyDTO.getId()))
           .collect(Collectors.toList());
  }

  private PolicyTemplateKey adaptDtoKey(PolicyDefinitionDto.PolicyTemplateKeyDTO templateKey) {
    return new PolicyTemplateKey(templateKey.getGroupId(), templateKey.getAssetId(), templateKey.getVersion());
  }
  
  /**
   * Strips only the last extension: "rate-limit.v2.json" gives "rate-limit.v2", and a name without
   * a dot is returned whole.
   */
  public String policyIdFromFile(File file) {
    return StringUtils.substringBeforeLast(file.getName(), ".");
  }

  /**
   * Checks stop at the first failure, in this order: template key, presence of the API list, each
   * API entry, then a positive order. An order of 0 is therefore rejected even when everything
   * else is valid.
   */
  private void validateOfflineDefinition(PolicyDefinitionDto dto) {
    validateTemplateKey(dto.getTemplateKey());
    
    if (dto.getApis() == null) {
      throw new OfflinePolicyDeserializationException("At least one API must be specified");
    }
    dto.getApis().forEach(this::validateApi);

    if (dto.getOrder() <= 0) {
      throw new OfflinePolicyDeserializationException("Order has to be a positive integer");
    }
  }

  private void validateTemplateKey(PolicyDefinitionDto.PolicyTemplateKeyDTO templateKey) {
    if (templateKey == null) {
      throw new OfflinePolicyDeserializationException("Template can not be empty");
    }
    // Blank counts as missing, so a whitespace-only version fails the same way a null one does.
    if (StringUtils.isBlank(templateKey.getAssetId()) || StringUtils.isBlank(templateKey.getGroupId()) || StringUtils.isBlank(templateKey.getVersion())) {
      throw new OfflinePolicyDeserializationException("Template's assetId, groupId and version must be present");
    }
  }

  private void validateApi(PolicyDefinitionDto.APIKeyDTO api) {
    if (api == null) {
      throw new OfflinePolicyDeserializationException("API can not be empty");
    }
    if (api.getId() == null) {
      throw new OfflinePolicyDeserializationException("API's id must be present");
    }
  }

}

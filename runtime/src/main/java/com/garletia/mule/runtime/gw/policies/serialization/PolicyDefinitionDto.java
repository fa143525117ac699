package com.garletia.mule.runtime.gw.policies.serialization;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

/**
 * The JSON form of a policy definition, as stored in a policy's folder and as written in the offline policies folder:
 *
 * <pre>
 * {"id": "...", "version": "...", "templateKey": {"groupId": "...", "assetId": "...", "version": "..."},
 *  "apis": [{"id": 1}], "order": 1, "pointcuts": {"resources": [{"path": "/.*", "method": "GET"}]},
 *  "configuration": {...}, "configurationVersion": "...", "online": true}
 * </pre>
 */
@JsonIgnoreProperties(ignoreUnknown = false)
public class PolicyDefinitionDto {

  private String id;
  private String version;
  private PolicyTemplateKeyDTO templateKey;
  private List<APIKeyDTO> apis;
  /**
   * Primitive, so a file without "order" reads as 0, which offline validation rejects.
   */
  private int order;
  private PointcutsDTO pointcuts;
  private Map<String, Object> configuration;
  private String configurationVersion;
  /**
   * Boxed so a missing flag stays null and can be told apart from an explicit false.
   */
  private Boolean online;

  /**
   * Builds the JSON form for writing a file. The template key is read without a check, so it must
   * not be null.
   */
  public static PolicyDefinitionDto from(PolicyDefinition definition) {
    PolicyDefinitionDto dto = new PolicyDefinitionDto();
    dto.id = definition.getId();
    dto.version = definition.getVersion();
    dto.templateKey = new PolicyTemplateKeyDTO();
    dto.templateKey.groupId = definition.getTemplateKey().getGroupId();
    dto.templateKey.assetId = definition.getTemplateKey().getAssetId();
    dto.templateKey.version = definition.getTemplateKey().getVersion();
    // Only each API's id is kept.
    dto.apis = definition.getApiKeys().stream().map(key -> {
      APIKeyDTO api = new APIKeyDTO();
      api.id = key.id();
      return api;
    }).collect(Collectors.toList());
    dto.order = definition.getOrder();
    // With no resource pointcuts the field stays null and is left out of the written file; reading
    // it back gives an empty list again.
    if (!definition.getHttpResourcePointcuts().isEmpty()) {
      dto.pointcuts = new PointcutsDTO();
      dto.pointcuts.resources = definition.getHttpResourcePointcuts().stream().map(pointcut -> {
        ResourceDTO resource = new ResourceDTO();
        resource.path = pointcut.getPath();
        resource.method = pointcut.getMethod();
        return resource;
      }).collect(Collectors.toList());
    }
    // Without configuration data both configuration fields stay null and are not written.
    if (definition.getConfigurationData() != null) {
      dto.configuration = definition.getConfigurationData().getConfiguration();
      dto.configurationVersion = definition.getConfigurationData().getConfigurationVersion();
    }
    // Always set from a primitive, so files written from this DTO carry an explicit flag.
    dto.online = definition.isOnline();
    return dto;
  }

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getVersion() {
    return version;
  }

  public void setVersion(String version) {
    this.version = version;
  }

  public PolicyTemplateKeyDTO getTemplateKey() {
    return templateKey;
  }

  public void setTemplateKey(PolicyTemplateKeyDTO templateKey) {
    this.templateKey = templateKey;
  }

  public List<APIKeyDTO> getApis() {
    return apis;
  }

  public void setApis(List<APIKeyDTO> apis) {
    this.apis = apis;
  }

  public int getOrder() {
    return order;
  }

  public void setOrder(int order) {
    this.order = order;
  }

  public PointcutsDTO getPointcuts() {
    return pointcuts;
  }

  public void setPointcuts(PointcutsDTO pointcuts) {
    this.pointcuts = pointcuts;
  }

  public Map<String, Object> getConfiguration() {
    return configuration;
  }

  public void setConfiguration(Map<String, Object> configuration) {
    this.configuration = configuration;
  }

  public String getConfigurationVersion() {
    return configurationVersion;
  }

  public void setConfigurationVersion(String configurationVersion) {
    this.configurationVersion = configurationVersion;
  }

  /**
   * Definitions stored without the flag are the platform's.
   */
  public boolean getOnline() {
    // Null and true both give true; only an explicit false yields an offline definition.
    return online == null || online;
  }

  public void setOnline(Boolean online) {
    this.online = online;
  }

  public static class PolicyTemplateKeyDTO {

    private String groupId;
    private String assetId;
    private String version;

    public String getGroupId() {
      return groupId;
    }

    public void setGroupId(String groupId) {
      this.groupId = groupId;
    }

    public String getAssetId() {
      return assetId;
    }

    public void setAssetId(String assetId) {
      this.assetId = assetId;
    }

    public String getVersion() {
      return version;
    }

    public void setVersion(String version) {
      this.version = version;
    }
  }

  public static class APIKeyDTO {

    /**
     * Boxed so a missing id stays null for validateApi to reject.
     */
    private Long id;

    public Long getId() {
      return id;
    }

    public void setId(Long id) {
      this.id = id;
    }
  }

  public static class PointcutsDTO {

    private List<ResourceDTO> resources;

    public List<ResourceDTO> getResources() {
      return resources;
    }

    public void setResources(List<ResourceDTO> resources) {
      this.resources = resources;
    }
  }

  public static class ResourceDTO {

    private String path;
    private String method;

    public String getPath() {
      return path;
    }

    public void setPath(String path) {
      this.path = path;
    }

    public String getMethod() {
      return method;
    }

    public void setMethod(String method) {
      this.method = method;
    }
  }
}

package com.garletia.mule.runtime.gw.api.policy;

import java.io.Serializable;
import java.util.Objects;

/**
 * Identifies a policy template asset: group id, asset id and version.
 */
public class PolicyTemplateKey implements Serializable {

  private static final long serialVersionUID = 1L;

  private String groupId;
  private String assetId;
  private String version;

  /**
   * Leaves all three fields null; getName then gives "null-null".
   */
  public PolicyTemplateKey() {}

  public PolicyTemplateKey(String groupId, String assetId, String version) {
    this.groupId = groupId;
    this.assetId = assetId;
    this.version = version;
  }

  public String getGroupId() {
    return groupId;
  }

  public String getAssetId() {
    return assetId;
  }

  public String getVersion() {
    return version;
  }

  /**
   * The name the template's files are stored under: asset id and version.
   */
  public String getName() {
    // Group id is left out: asset "a" at version "1.0" gives "a-1.0" in any group.
    return assetId + "-" + version;
  }

  @Override
  public boolean equals(Object o) {
    if (!(o instanceof PolicyTemplateKey)) {
      return false;
    }
    PolicyTemplateKey that = (PolicyTemplateKey) o;
    // All three parts count; a null part equals only a null part.
    return Objects.equals(groupId, that.groupId) && Objects.equals(assetId, that.assetId) && Objects.equals(version, that.version);
  }

  @Override
  public int hashCode() {
    return Objects.hash(groupId, assetId, version);
  }

  @Override
  public String toString() {
    // Colon-joined, for example "g:a:1.0".
    return groupId + ":" + assetId + ":" + version;
  }
}

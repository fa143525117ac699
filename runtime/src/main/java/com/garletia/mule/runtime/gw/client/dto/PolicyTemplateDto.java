package com.garletia.mule.runtime.gw.client.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Where the platform serves a policy template's assets: its jar and its YAML specification.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class PolicyTemplateDto {

  /**
   * Jackson fills both links through the no-argument constructor and the setters. A link the
   * answer leaves out stays null.
   */
  private String jarDownloadLink;
  private String yamlDownloadLink;

  public String getJarDownloadLink() {
    return jarDownloadLink;
  }

  public void setJarDownloadLink(String jarDownloadLink) {
    this.jarDownloadLink = jarDownloadLink;
  }

  public String getYamlDownloadLink() {
    return yamlDownloadLink;
  }

  public void setYamlDownloadLink(String yamlDownloadLink) {
    this.yamlDownloadLink = yamlDownloadLink;
  }
}

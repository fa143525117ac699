package com.garletia.mule.runtime.gw.api.analytics;

import java.io.Serializable;

/**
 * One HTTP request through a tracked API, as queued for the platform's analytics: who called which
 * API version, how it was answered and, when a policy rejected it, the violation. Kept in the
 * MapDB caches, so it is serializable.
 */
public class AnalyticsHttpEvent implements Serializable {

  /**
   * Fields added or removed keep stored events readable; a changed UID does not.
   */
  private static final long serialVersionUID = 1L;

  private String id;
  private String orgId;
  private String apiId;
  private long apiVersionId;
  private String apiName;
  private String apiVersion;
  private String clientId;
  private String clientName;
  private String clientIp;
  private String verb;
  private String path;
  private String userAgent;
  private int statusCode;
  /**
   * Starts at -1 so "not set" differs from a real size of 0.
   */
  private long requestBytes = -1;
  /**
   * Same -1 default as requestBytes.
   */
  private long responseBytes = -1;
  private long receivedTs;
  private long repliedTs;
  private String requestDisposition;
  /**
   * Null when no policy rejected the request; toString then prints "null".
   */
  private PolicyViolation policyViolation;

  public String getId() {
    return id;
  }

  public void setId(String id) {
    this.id = id;
  }

  public String getOrgId() {
    return orgId;
  }

  public void setOrgId(String orgId) {
    this.orgId = orgId;
  }

  public String getApiId() {
    return apiId;
  }

  public void setApiId(String apiId) {
    this.apiId = apiId;
  }

  public long getApiVersionId() {
    return apiVersionId;
  }

  public void setApiVersionId(long apiVersionId) {
    this.apiVersionId = apiVersionId;
  }

  public String getApiName() {
    return apiName;
  }

  public void setApiName(String apiName) {
    this.apiName = apiName;
  }

  public String getApiVersion() {
    return apiVersion;
  }

  public void setApiVersion(String apiVersion) {
    this.apiVersion = apiVersion;
  }

  public String getClientId() {
    return clientId;
  }

  public void setClientId(String clientId) {
    this.clientId = clientId;
  }

  public String getClientName() {
    return clientName;
  }

  public void setClientName(String clientName) {
    this.clientName = clientName;
  }

  public String getClientIp() {
    return clientIp;
  }

  public void setClientIp(String clientIp) {
    this.clientIp = clientIp;
  }

  public String getVerb() {
    return verb;
  }

  public void setVerb(String verb) {
    this.verb = verb;
  }

  public String getPath() {
    return path;
  }

  public void setPath(String path) {
    this.path = path;
  }

  public String getUserAgent() {
    return userAgent;
  }

  public void setUserAgent(String userAgent) {
    this.userAgent = userAgent;
  }

  public int getStatusCode() {
    return statusCode;
  }

  public void setStatusCode(int statusCode) {
    this.statusCode = statusCode;
  }

  public long getRequestBytes() {
    return requestBytes;
  }

  public void setRequestBytes(long requestBytes) {
    this.requestBytes = requestBytes;
  }

  public long getResponseBytes() {
    return responseBytes;
  }

  public void setResponseBytes(long responseBytes) {
    this.responseBytes = responseBytes;
  }

  public long getReceivedTs() {
    return receivedTs;
  }

  public void setReceivedTs(long receivedTs) {
    this.receivedTs = receivedTs;
  }

  public long getRepliedTs() {
    return repliedTs;
  }

  public void setRepliedTs(long repliedTs) {
    this.repliedTs = repliedTs;
  }

  public String getRequestDisposition() {
    return requestDisposition;
  }

  public void setRequestDisposition(String requestDisposition) {
    this.requestDisposition = requestDisposition;
  }

  public PolicyViolation getPolicyViolation() {
    return policyViolation;
  }

  public void setPolicyViolation(PolicyViolation policyViolation) {
    this.policyViolation = policyViolation;
  }

  /**
   * Leaves out client name, IP, user agent, byte counts and timestamps.
   */
  @Override
  public String toString() {
    return "AnalyticsHttpEvent{id=" + id + ", apiId=" + apiId + ", apiVersionId=" + apiVersionId + ", verb=" + verb
        + ", path=" + path + ", statusCode=" + statusCode + ", clientId=" + clientId + ", policyViolation="
        + policyViolation + "}";
  }
}

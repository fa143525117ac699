/*
 * Mutable holder for the settings of one call: the RFC type, the transaction ID, the queue name,
 * the user and two flags. The predicates derive from the type, and invalidate clears only the
 * transaction ID.
 */
package com.garletia.mule.transport.sap.jco3;

import com.garletia.mule.transport.sap.SapType;

public class SapJcoSession {

  private String tid;
  private SapType type;
  private String queueName;
  private boolean evaluateFunctionResponse;
  private String jcoUser;
  private boolean bapiTransaction;

  /**
   * Each type predicate returns false while no type is set, so a fresh session reports no RFC
   * kind.
   */
  public boolean isQRFC() {
    return type != null && type.isQRFC();
  }

  public boolean isTRFC() {
    return type != null && type.isTRFC();
  }

  public boolean isSRFC() {
    return type != null && type.isSRFC();
  }

  public boolean isStateful() {
    return type != null && type.isStateful();
  }

  /**
   * A TID is needed only for queued and transactional calls, so a synchronous or untyped session
   * returns false.
   */
  public boolean requiresTid() {
      return isQRFC() || isTRFC();
  }

  public String getTid() {
    return tid;
  }

  public void setTid(String tid) {
    this.tid = tid;
  }

  /**
   * Only the TID is cleared; the type, queue, user and flags stay set for reuse.
   */
  public void invalidate() {
    setTid(null);
  }

  public String getQueueName() {
    return queueName;
  }

  public void setQueueName(String queueName) {
    this.queueName = queueName;
  }

  public SapType getType() {
    return type;
  }

  public void setType(SapType type) {
    this.type = type;
  }

  public boolean isEvaluateFunctionResponse() {
    return evaluateFunctionResponse;
  }

  public void setEvaluateFunctionResponse(boolean evaluateFunctionResponse) {
    this.evaluateFunctionResponse = evaluateFunctionResponse;
  }

  @Override
  public String toString() {
    return "SapJcoSession {" +
        "User: " + getJcoUser() +
        ", BAPI Transaction: " + isBapiTransaction() +
        ", Type: " + getType() +
        ", TID: " + getTid() +
        ", Queue: " + getQueueName() +
        ", Evaluate Response: " + isEvaluateFunctionResponse() +
        "}";
  }

  public String getJcoUser() {
    return jcoUser;
  }

  public void setJcoUser(String jcoUser) {
    this.jcoUser = jcoUser;
  }

  public boolean isBapiTransaction() {
    return bapiTransaction;
  }

  public void setBapiTransaction(boolean bapiTransaction) {
    this.bapiTransaction = bapiTransaction;
  }

}

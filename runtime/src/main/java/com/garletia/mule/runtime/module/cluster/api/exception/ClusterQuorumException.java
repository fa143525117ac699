/*
 * Cluster runtime failure for quorum problems; every constructor passes straight through to
 * ClusterRuntimeException.
 */
package com.garletia.mule.runtime.module.cluster.api.exception;

public class ClusterQuorumException extends ClusterRuntimeException {

  public ClusterQuorumException(String message) {
    super(message);
  }

  public ClusterQuorumException(String message, Throwable cause) {
    super(message, cause);
  }

  public ClusterQuorumException(Throwable cause) {
    super(cause);
  }

}

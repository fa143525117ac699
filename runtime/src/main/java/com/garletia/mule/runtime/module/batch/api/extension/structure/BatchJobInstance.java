package com.garletia.mule.runtime.module.batch.api.extension.structure;

import java.io.Serializable;
import java.util.Date;

/**
 * One execution of a batch job over one input.
 */
public interface BatchJobInstance extends Serializable {

  /**
   * The id, together with getOwnerJobName, is what BatchManager takes to find an instance.
   */
  String getId();

  String getOwnerJobName();

  BatchJobResult getResult();

  BatchJobInstanceStatus getStatus();

  /**
   * Number of records loaded into the instance, or -1 while it is not yet known.
   */
  long getRecordCount();

  Date getCreationTime();
}

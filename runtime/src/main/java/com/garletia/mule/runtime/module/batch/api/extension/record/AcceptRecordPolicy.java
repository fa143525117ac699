package com.garletia.mule.runtime.module.batch.api.extension.record;

import com.garletia.mule.runtime.module.batch.api.extension.record.RecordWithErrors;

/**
 * Which records a step takes, by whether they have failed before.
 */
public enum AcceptRecordPolicy {

  /** Only records that have not failed in any earlier step. */
  NO_FAILURES {

    @Override
    public boolean accept(RecordWithErrors record) {
      return !record.hasErrors();
    }
  },

  /** Only records that have failed in an earlier step. */
  ONLY_FAILURES {

    @Override
    public boolean accept(RecordWithErrors record) {
      return record.hasErrors();
    }
  },

  /** Every record. */
  ALL {

    @Override
    public boolean accept(RecordWithErrors record) {
      return true;
    }
  };

  /**
   * Each constant decides only from hasErrors. NO_FAILURES and ONLY_FAILURES are complements, so
   * between them they accept every record exactly once, as ALL does.
   */
  public abstract boolean accept(RecordWithErrors record);
}

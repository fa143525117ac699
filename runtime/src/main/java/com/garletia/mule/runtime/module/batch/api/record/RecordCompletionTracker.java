package com.garletia.mule.runtime.module.batch.api.record;

/**
 * Counts who still holds a record, so its completion is signalled once the last one lets it go.
 */
public interface RecordCompletionTracker {

  /**
   * One more holder (a buffer, an aggregator block) now depends on the record.
   */
  void incrementConsumers();

  /**
   * A holder is done with the record.
   */
  void decrementConsumers();
}

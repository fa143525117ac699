package com.garletia.mule.runtime.module.batch.api;

/**
 * A step of a batch job.
 */
public interface BatchStep {

  String getName();
}

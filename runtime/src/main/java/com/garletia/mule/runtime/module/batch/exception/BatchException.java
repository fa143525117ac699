package com.garletia.mule.runtime.module.batch.exception;

import com.garletia.mule.runtime.module.batch.api.extension.structure.BatchJobInstance;

import org.mule.runtime.api.exception.MuleException;
import org.mule.runtime.api.i18n.I18nMessage;

/**
 * A failure of a job instance.
 */
public class BatchException extends MuleException {

  /**
   * Fixed so that serialized forms stay readable while the class changes compatibly.
   */
  private static final long serialVersionUID = -6137254813539727125L;

  /**
   * transient keeps the job instance out of the serialized form.
   */
  private final transient BatchJobInstance jobInstance;

  public BatchException(I18nMessage message, Throwable cause, BatchJobInstance jobInstance) {
    super(message, cause);
    this.jobInstance = jobInstance;
  }

  public BatchException(Throwable cause, BatchJobInstance jobInstance) {
    super(cause);
    this.jobInstance = jobInstance;
  }

  /** The instance that failed; null when the exception has been deserialized. */
  public BatchJobInstance getJobInstance() {
    return jobInstance;
  }
}

package com.garletia.mule.runtime.core.internal.config.scheduler;

import java.util.Optional;

import org.mule.runtime.api.scheduler.SchedulerPoolStrategy;

/**
 * The thread pools an application asks for with {@code ee:scheduler-pools}: with the {@code UBER} strategy one pool for all
 * work, with {@code DEDICATED} a cpu-light, an io and a cpu-intensive pool. Pool threads are named after the artifact.
 */
public final class SchedulerPoolsArtifactConfig {

  /**
   * Null when no artifact id was given, which the getter turns into an empty Optional.
   */
  private final String threadNamePrefix;
  private final long gracefulShutdownTimeout;
  private final SchedulerPoolStrategy schedulerPoolStrategy;
  /**
   * Every pool setting is nullable: null means the configuration left it unset, and its getter
   * returns an empty Optional.
   */
  private final Integer uberCorePoolSize;
  private final Integer uberMaxPoolSize;
  private final Integer uberQueueSize;
  private final Long uberKeepAlive;
  /**
   * The cpu-light and cpu-intensive pools have one size, with no core and max split and no
   * keep-alive.
   */
  private final Integer cpuLightPoolSize;
  private final Integer cpuLightQueueSize;
  private final Integer ioCorePoolSize;
  private final Integer ioMaxPoolSize;
  private final Integer ioQueueSize;
  private final Long ioKeepAlive;
  private final Integer cpuIntensivePoolSize;
  private final Integer cpuIntensiveQueueSize;

  /**
   * Package-private; the factory in this package builds it from the parsed pool elements.
   */
  SchedulerPoolsArtifactConfig(String threadNamePrefix, long gracefulShutdownTimeout, SchedulerPoolStrategy schedulerPoolStrategy,
                               Integer uberCorePoolSize, Integer uberMaxPoolSize, Integer uberQueueSize, Long uberKeepAlive,
                               Integer cpuLightPoolSize, Integer cpuLightQueueSize,
                               Integer ioCorePoolSize, Integer ioMaxPoolSize, Integer ioQueueSize, Long ioKeepAlive,
                               Integer cpuIntensivePoolSize, Integer cpuIntensiveQueueSize) {
    this.threadNamePrefix = threadNamePrefix;
    this.gracefulShutdownTimeout = gracefulShutdownTimeout;
    this.schedulerPoolStrategy = schedulerPoolStrategy;
    this.uberCorePoolSize = uberCorePoolSize;
    this.uberMaxPoolSize = uberMaxPoolSize;
    this.uberQueueSize = uberQueueSize;
    this.uberKeepAlive = uberKeepAlive;
    this.cpuLightPoolSize = cpuLightPoolSize;
    this.cpuLightQueueSize = cpuLightQueueSize;
    this.ioCorePoolSize = ioCorePoolSize;
    this.ioMaxPoolSize = ioMaxPoolSize;
    this.ioQueueSize = ioQueueSize;
    this.ioKeepAlive = ioKeepAlive;
    this.cpuIntensivePoolSize = cpuIntensivePoolSize;
    this.cpuIntensiveQueueSize = cpuIntensiveQueueSize;
  }

  public Optional<String> getThreadNamePrefix() {
    return Optional.ofNullable(threadNamePrefix);
  }

  /**
   * A primitive, so it is always present, unlike the pool settings.
   */
  public long getGracefulShutdownTimeout() {
    return gracefulShutdownTimeout;
  }

  public SchedulerPoolStrategy getSchedulerPoolStrategy() {
    return schedulerPoolStrategy;
  }

  /**
   * With the UBER strategy these four settings describe the single shared pool; the io ones
   * describe the io pool under DEDICATED.
   */
  public Optional<Integer> getUberCorePoolSize() {
    return Optional.ofNullable(uberCorePoolSize);
  }

  public Optional<Integer> getUberMaxPoolSize() {
    return Optional.ofNullable(uberMaxPoolSize);
  }

  public Optional<Integer> getUberQueueSize() {
    return Optional.ofNullable(uberQueueSize);
  }

  public Optional<Long> getUberKeepAlive() {
    return Optional.ofNullable(uberKeepAlive);
  }

  public Optional<Integer> getCpuLightPoolSize() {
    return Optional.ofNullable(cpuLightPoolSize);
  }

  public Optional<Integer> getCpuLightQueueSize() {
    return Optional.ofNullable(cpuLightQueueSize);
  }

  public Optional<Integer> getIoCorePoolSize() {
    return Optional.ofNullable(ioCorePoolSize);
  }

  public Optional<Integer> getIoMaxPoolSize() {
    return Optional.ofNullable(ioMaxPoolSize);
  }

  public Optional<Integer> getIoQueueSize() {
    return Optional.ofNullable(ioQueueSize);
  }

  public Optional<Long> getIoKeepAlive() {
    return Optional.ofNullable(ioKeepAlive);
  }

  public Optional<Integer> getCpuIntensivePoolSize() {
    return Optional.ofNullable(cpuIntensivePoolSize);
  }

  public Optional<Integer> getCpuIntensiveQueueSize() {
    return Optional.ofNullable(cpuIntensiveQueueSize);
  }
}

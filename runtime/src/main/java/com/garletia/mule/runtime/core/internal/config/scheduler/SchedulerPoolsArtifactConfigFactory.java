package com.garletia.mule.runtime.core.internal.config.scheduler;

import java.util.Optional;

import org.mule.runtime.api.scheduler.SchedulerPoolStrategy;

/**
 * Registered as {@code _muleSchedulerPoolsArtifactConfig}: gives the scheduler service the pools configured for the
 * artifact, as a {@link SchedulerPoolsArtifactConfig}.
 */
public class SchedulerPoolsArtifactConfigFactory {

  private final SchedulerPoolsArtifactConfig config;

  public SchedulerPoolsArtifactConfigFactory(String artifactId, long gracefulShutdownTimeout, SchedulerPoolStrategy poolStrategy,
                                             IoPoolConfig uberPoolConfig, CpuLightPoolConfig cpuLightPoolConfig,
                                             IoPoolConfig ioPoolConfig, CpuIntensivePoolConfig cpuIntensivePoolConfig) {
    // A missing pool element becomes an empty config, so its settings come through as nulls and no
    // getter below needs a null check.
    IoPoolConfig uber = uberPoolConfig == null ? new IoPoolConfig() : uberPoolConfig;
    CpuLightPoolConfig cpuLight = cpuLightPoolConfig == null ? new CpuLightPoolConfig() : cpuLightPoolConfig;
    IoPoolConfig io = ioPoolConfig == null ? new IoPoolConfig() : ioPoolConfig;
    CpuIntensivePoolConfig cpuIntensive = cpuIntensivePoolConfig == null ? new CpuIntensivePoolConfig() : cpuIntensivePoolConfig;
    // The artifact id becomes the thread name prefix of the pools.
    this.config = new SchedulerPoolsArtifactConfig(artifactId, gracefulShutdownTimeout, poolStrategy,
                                                   uber.getCorePoolSize(), uber.getMaxPoolSize(), uber.getQueueSize(),
                                                   uber.getKeepAlive(),
                                                   cpuLight.getPoolSize(), cpuLight.getQueueSize(),
                                                   io.getCorePoolSize(), io.getMaxPoolSize(), io.getQueueSize(), io.getKeepAlive(),
                                                   cpuIntensive.getPoolSize(), cpuIntensive.getQueueSize());
  }

  /**
   * Never empty, since the config is built in the constructor.
   */
  public Optional<SchedulerPoolsArtifactConfig> getConfig() {
    return Optional.of(config);
  }

  /**
   * {@code ee:cpu-light}; also the shape of {@code ee:cpu-intensive}.
   */
  public static class CpuLightPoolConfig {

    /**
     * Null until the configuration sets it. A null passes on as an empty Optional.
     */
    private Integer poolSize;
    private Integer queueSize;

    public Integer getPoolSize() {
      return poolSize;
    }

    public void setPoolSize(Integer poolSize) {
      this.poolSize = poolSize;
    }

    public Integer getQueueSize() {
      return queueSize;
    }

    public void setQueueSize(Integer queueSize) {
      this.queueSize = queueSize;
    }
  }

  /**
   * {@code ee:cpu-intensive}.
   */
  public static class CpuIntensivePoolConfig extends CpuLightPoolConfig {
  }

  /**
   * {@code ee:io} and {@code ee:uber}: a pool that grows from its core size to its max size, idle threads dying after the
   * keep-alive (milliseconds).
   */
  public static class IoPoolConfig {

    /**
     * All four are nullable. The uber pool reuses this shape, so it also has core, max, queue and
     * keep-alive settings.
     */
    private Integer corePoolSize;
    private Integer maxPoolSize;
    private Integer queueSize;
    private Long keepAlive;

    public Integer getCorePoolSize() {
      return corePoolSize;
    }

    public void setCorePoolSize(Integer corePoolSize) {
      this.corePoolSize = corePoolSize;
    }

    public Integer getMaxPoolSize() {
      return maxPoolSize;
    }

    public void setMaxPoolSize(Integer maxPoolSize) {
      this.maxPoolSize = maxPoolSize;
    }

    public Integer getQueueSize() {
      return queueSize;
    }

    public void setQueueSize(Integer queueSize) {
      this.queueSize = queueSize;
    }

    public Long getKeepAlive() {
      return keepAlive;
    }

    public void setKeepAlive(Long keepAlive) {
      this.keepAlive = keepAlive;
    }
  }
}

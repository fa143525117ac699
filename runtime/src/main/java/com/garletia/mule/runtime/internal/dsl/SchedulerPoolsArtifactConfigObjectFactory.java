/*
 * Turns the scheduler pool settings from the artifact configuration into a
 * SchedulerPoolsArtifactConfigFactory, and first checks that the configured pools fit the chosen
 * strategy. The setters are filled in first, and then doGetObject runs the checks and builds the
 * result. The UBER strategy allows only the uber pool. Any other value, including a null strategy,
 * forbids the uber pool and needs all three dedicated pools. The artifact id comes from the
 * injected MuleConfiguration, so injection must be done before doGetObject is called.
 */
package com.garletia.mule.runtime.internal.dsl;

import static java.lang.String.format;
import static org.mule.runtime.api.i18n.I18nMessageFactory.createStaticMessage;

import com.garletia.mule.runtime.core.internal.config.scheduler.SchedulerPoolsArtifactConfigFactory;
import com.garletia.mule.runtime.core.internal.config.scheduler.SchedulerPoolsArtifactConfigFactory.CpuIntensivePoolConfig;
import com.garletia.mule.runtime.core.internal.config.scheduler.SchedulerPoolsArtifactConfigFactory.CpuLightPoolConfig;
import com.garletia.mule.runtime.core.internal.config.scheduler.SchedulerPoolsArtifactConfigFactory.IoPoolConfig;

import jakarta.inject.Inject;

import org.mule.runtime.api.scheduler.SchedulerPoolStrategy;
import org.mule.runtime.core.api.config.ConfigurationException;
import org.mule.runtime.core.api.config.MuleConfiguration;
import org.mule.runtime.dsl.api.component.AbstractComponentFactory;

public class SchedulerPoolsArtifactConfigObjectFactory extends AbstractComponentFactory<SchedulerPoolsArtifactConfigFactory> {

  /**
   * Only getId() is read from this, and only inside doGetObject, so a missing injection shows up
   * as a failure at build time.
   */
  @Inject
  private MuleConfiguration muleConfiguration;
  private long gracefulShutdownTimeout;
  private SchedulerPoolStrategy poolStrategy;
  /**
   * Typed as IoPoolConfig, this holds the settings for the single pool used under UBER, and it
   * must be null under any other strategy.
   */
  private IoPoolConfig uberPoolConfig;
  private CpuLightPoolConfig cpuLightPoolConfig;
  private IoPoolConfig ioPoolConfig;
  private CpuIntensivePoolConfig cpuIntensivePoolConfig;

    @Override
    public SchedulerPoolsArtifactConfigFactory doGetObject() throws Exception {
      // Under UBER, setting any one of the three dedicated pools is a configuration error, even
      // when the uber pool itself is null.
      if (poolStrategy == SchedulerPoolStrategy.UBER) {
        if (cpuLightPoolConfig != null || ioPoolConfig != null || cpuIntensivePoolConfig != null) {
          throw new ConfigurationException(createStaticMessage(
                  format("cpuLight, cpuIntensive and io thread pools cannot be configured When the '%s' poolStrategy is selected",
                          SchedulerPoolStrategy.UBER)));
        }
      } else {
        // This branch also takes a null poolStrategy, so a missing strategy is checked by the
        // dedicated rules and its error messages name DEDICATED.
        if (uberPoolConfig != null) {
          throw new ConfigurationException(createStaticMessage(
                  format("'%s' pool cannot be configured When the '%s' poolStrategy is selected",
                          SchedulerPoolStrategy.UBER.name().toLowerCase(),
                          SchedulerPoolStrategy.DEDICATED)));
        }

        // This is an all-or-nothing rule: for example, with cpuLight and io set but cpuIntensive
        // null, the build fails here.
        if (cpuLightPoolConfig == null || ioPoolConfig == null || cpuIntensivePoolConfig == null) {
          throw new ConfigurationException(createStaticMessage(
                  format("All three (cpuLight, cpuIntensive and io thread pools) must be configured When the '%s' poolStrategy is selected",
                          SchedulerPoolStrategy.DEDICATED)));
        }
      }

      // The pools that don't apply to the strategy are passed on as null, since the checks above
      // have made sure of that.
      return new SchedulerPoolsArtifactConfigFactory(muleConfiguration.getId(),
              gracefulShutdownTimeout,
              poolStrategy,
              uberPoolConfig,
              cpuLightPoolConfig,
              ioPoolConfig,
              cpuIntensivePoolConfig);
    }

    public long getGracefulShutdownTimeout() {
        return gracefulShutdownTimeout;
    }

    public void setGracefulShutdownTimeout(long gracefulShutdownTimeout) {
        this.gracefulShutdownTimeout = gracefulShutdownTimeout;
    }

    public SchedulerPoolStrategy getPoolStrategy() {
        return poolStrategy;
    }

    public void setPoolStrategy(SchedulerPoolStrategy poolStrategy) {
        this.poolStrategy = poolStrategy;
    }

    public IoPoolConfig getUberPoolConfig() {
        return uberPoolConfig;
    }

    public void setUberPoolConfig(IoPoolConfig uberPoolConfig) {
        this.uberPoolConfig = uberPoolConfig;
    }

  public CpuLightPoolConfig getCpuLightPoolConfig() {
    return cpuLightPoolConfig;
  }

  public void setCpuLightPoolConfig(CpuLightPoolConfig cpuLightPoolConfig) {
    this.cpuLightPoolConfig = cpuLightPoolConfig;
  }

  public IoPoolConfig getIoPoolConfig() {
    return ioPoolConfig;
  }

  public void setIoPoolConfig(IoPoolConfig ioPoolConfig) {
    this.ioPoolConfig = ioPoolConfig;
  }

  public CpuIntensivePoolConfig getCpuIntensivePoolConfig() {
    return cpuIntensivePoolConfig;
  }

  public void setCpuIntensivePoolConfig(CpuIntensivePoolConfig cpuIntensivePoolConfig) {
    this.cpuIntensivePoolConfig = cpuIntensivePoolConfig;
  }
}

package com.garletia.mule.framework.api.extension.source.fluent;

import com.garletia.mule.framework.api.extension.command.ComponentCommand;

import java.util.concurrent.TimeUnit;

import org.mule.api.annotation.Experimental;
import org.mule.runtime.extension.api.runtime.source.BackPressureMode;

/**
 * Extends {@link ComponentCommand} with {@link Source} start specific
 * behaviour.
 */
@Experimental
public interface SourceCreationCommand extends ComponentCommand<SourceCreationCommand> {

  /**
   * Name of the {@link Source} to create.
   *
   * @param sourceName name of the source to create.
   * @return this instance.
   */
  SourceCreationCommand source(String sourceName);

  /**
   * Configures a backpressure mitigation strategy for this source.
   *
   * This is only taken into account is the source declares itself to be
   * {@link NotificationEmitter}
   *
   * @param backPressureMode {@link BackPressureMode} of the strategy.
   * @return this instance.
   */
  SourceCreationCommand withBackPressureMode(BackPressureMode backPressureMode);

  /**
   * Configures a scheduling strategy that will run the source on a fixed
   * frequency.
   *
   * @param frequency  the frequency value (must be an integer expression).
   * @param timeUnit   time unit of <em>frequencyExpression</em>.
   * @param startDelay an expression that resolves the source startDelay value (if
   *                   {@link String} must be an integer expression). Defaults to
   *                   {@code 0}.
   * @return this instance.
   */
  SourceCreationCommand withFixedSchedulingStrategy(long frequency, TimeUnit timeUnit, long startDelay);

  /**
   *
   * @param cronExpression the expression to denote cron's scheduling i.e.:
   *                       <em>0 0 0 * * ? 2016</em>
   * @param timeZone       the id of the time zone used to calculate the particular
   *                       firing times for the schedule. Only necessary if the
   *                       expression contains the time definition
   *
   *                       See {@link TimeZone#getAvailableIDs()} and
   *                       {@link TimeZone#getTimeZone(String)}. Defaults to
   *                       {@link TimeZone#getDefault()}
   * @return this instance.
   */
  SourceCreationCommand withCronSchedulingStrategy(String cronExpression, String timeZone);
}

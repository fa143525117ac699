// Stand-in for the runtime host's container wrapper: runs every configurer's configure, then (unless
// -version was asked for) every await, halting with the configurer's exit code when one fails; a configurer
// returning false ends the run with exit code 0. Then it creates and starts the container and runs until
// stop(exitCode) is called or the process gets SIGTERM or SIGINT: as an installation's service wrapper does, the
// container is stopped when the signal comes, and only then does the JVM exit (128 + the signal's number, e.g. 143 for
// SIGTERM, 130 for SIGINT) and run its shutdown hooks.
package org.mule.runtime.module.boot.internal;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.CountDownLatch;

import org.apache.commons.cli.CommandLine;
import org.mule.runtime.module.boot.api.MuleContainerLifecycleWrapper;

import sun.misc.Signal;

public class DefaultMuleContainerWrapper implements MuleContainerWrapper, MuleContainerLifecycleWrapper {

  static final String VERSION_OPTION = "version";

  private final List<BootstrapConfigurer> bootstrapConfigurers = new ArrayList<>();
  private final CountDownLatch stopped = new CountDownLatch(1);
  private volatile MuleContainer container;
  private volatile int exitCode;

  @Override
  public void addBootstrapConfigurer(BootstrapConfigurer bootstrapConfigurer) {
    bootstrapConfigurers.add(bootstrapConfigurer);
  }

  @Override
  public void configureAndStart(MuleContainerFactory muleContainerFactory, CommandLine commandLine) {
    try {
      for (BootstrapConfigurer configurer : bootstrapConfigurers) {
        if (!configurer.configure()) {
          disposeConfigurers();
          exit(0);
          return;
        }
      }
      if (commandLine.hasOption(VERSION_OPTION)) {
        printVersion();
        disposeConfigurers();
        exit(0);
        return;
      }
      for (BootstrapConfigurer configurer : bootstrapConfigurers) {
        configurer.await();
      }
    } catch (BootstrapConfigurationException e) {
      disposeConfigurers();
      StringBuilder message = new StringBuilder(String.valueOf(e.getMessage()));
      for (Throwable cause = e.getCause(); cause != null && cause.getCause() != null; cause = cause.getCause()) {
        message.append(System.lineSeparator()).append("Caused by: ").append(cause.getCause());
      }
      haltAndCatchFire(e.getExitCode(), message.toString());
      return;
    }

    try {
      container = muleContainerFactory.create(commandLine);
      for (String signal : new String[] {"TERM", "INT"}) {
        Signal.handle(new Signal(signal), received -> {
          stopContainer();
          exit(128 + received.getNumber());
        });
      }
      container.start();
    } catch (Exception | Error e) {
      e.printStackTrace();
      disposeConfigurers();
      haltAndCatchFire(1, "Error starting the container: " + e);
      return;
    }

    try {
      stopped.await();
    } catch (InterruptedException e) {
      Thread.currentThread().interrupt();
    }
    exit(exitCode);
  }

  @Override
  public void stop(int exitCode) {
    this.exitCode = exitCode;
    stopContainer();
    stopped.countDown();
  }

  private synchronized void stopContainer() {
    if (container != null) {
      container.stop();
      container = null;
      disposeConfigurers();
    }
  }

  private void disposeConfigurers() {
    for (BootstrapConfigurer configurer : bootstrapConfigurers) {
      configurer.dispose();
    }
  }

  private void printVersion() {
    Properties product = new Properties();
    try (InputStream in = DefaultMuleContainerWrapper.class.getResourceAsStream("/META-INF/mule-product.properties")) {
      if (in != null) {
        product.load(in);
      }
    } catch (IOException e) {
      // printed as unknown below
    }
    System.out.println("Product: " + product.getProperty("product.name", "unknown"));
    System.out.println("Version: " + product.getProperty("product.version", "unknown"));
  }

  @Override
  public void haltAndCatchFire(int exitCode, String message) {
    System.err.println(message);
    System.out.flush();
    System.err.flush();
    Runtime.getRuntime().halt(exitCode);
  }

  private void exit(int exitCode) {
    System.out.flush();
    System.exit(exitCode);
  }
}

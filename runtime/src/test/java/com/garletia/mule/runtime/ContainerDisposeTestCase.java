package com.garletia.mule.runtime;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.contains;

import java.io.File;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.mule.runtime.container.api.MuleCoreExtension;
import org.mule.runtime.module.boot.internal.MuleContainer;

/**
 * The container's stop disposes every core extension, in reverse order, also those after one whose dispose fails.
 */
public class ContainerDisposeTestCase {

  @TempDir
  File muleBase;

  private final List<String> disposed = new CopyOnWriteArrayList<>();

  private MuleCoreExtension extension(String name, boolean failing) {
    return new MuleCoreExtension() {

      @Override
      public String getName() {
        return name;
      }

      @Override
      public void initialise() {}

      @Override
      public void start() {}

      @Override
      public void stop() {}

      @Override
      public void dispose() {
        if (failing) {
          throw new IllegalAccessError("already closed");
        }
        disposed.add(name);
      }
    };
  }

  @Test
  public void disposalGoesOnPastAFailingExtension() throws Exception {
    MuleContainer container =
        new MuleContainer(muleBase, muleBase, List.of(extension("first", false), extension("failing", true), extension("last", false)));
    container.start();
    container.stop();

    assertThat(disposed, contains("last", "first"));
  }
}

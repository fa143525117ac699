/*
 * Calls the no-argument load of ClusterTicketFileLoader and checks that every key of
 * TicketFileExtension.defaultProperties comes back with the same value; keys the loaded Properties
 * holds beyond those are not checked.
 */
package com.garletia.mule.runtime.module.cluster.internal.config;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.Is.is;

import com.garletia.mule.test.cluster.util.TicketFile;
import com.garletia.mule.test.cluster.util.TicketFileExtension;

import java.io.IOException;
import java.nio.file.Path;
import java.util.Properties;

import org.junit.jupiter.api.Test;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;

@SmallTest
class ClusterTicketFileLoaderTestCase extends AbstractMuleTestCase {

  private ClusterTicketFileLoader clusterTicketFileLoader = new ClusterTicketFileLoader();
  @TicketFile
  public Path clusterTicketFile;

  @Test
  void testLoadProperties() throws IOException {
    Properties properties = clusterTicketFileLoader.load();

    for (String expectedKey : TicketFileExtension.defaultProperties.keySet()) {
      String expectedValue = TicketFileExtension.defaultProperties.get(expectedKey);
      // A key missing from the loaded Properties gives null here, which fails the match against a
      // non-null expected value.
      assertThat((String) properties.get(expectedKey), is(expectedValue));
    }
  }
}

/*
 * Starts a Derby database and deploys a one-node Mule cluster whose JDBC store points at it. The
 * test then checks that a value stored through the app's HTTP endpoint can still be read after a
 * Mule restart. All setup runs in static initialisers when the class loads: the database is
 * started first, and its driver class and URI are then passed as -M-D properties to the cluster
 * deployment. The class rule chain wraps the database around the deployment, so Derby is running
 * before Mule starts and stays up until Mule has been torn down.
 */
package com.garletia.mule.distributions.clustering;

import static com.garletia.mule.distributions.server.util.HttpUtils.Get;
import static com.garletia.mule.test.infrastructure.EeDistributionTestsUtils.DEFAULT_TIMEOUT_TEST_SECS;
import static org.hamcrest.core.Is.is;
import static org.junit.Assert.assertThat;
import static org.mule.runtime.core.api.util.IOUtils.getResourceAsUrl;
import static org.mule.test.infrastructure.maven.MavenTestUtils.installMavenArtifact;

import com.garletia.mule.distributions.rules.ClusterDeployment;
import com.garletia.mule.distributions.server.AbstractEeAppControl;

import io.qameta.allure.Feature;
import io.qameta.allure.Stories;
import io.qameta.allure.Story;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.stream.Collectors;

import org.junit.ClassRule;
import org.junit.Ignore;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.test.infrastructure.process.rules.DerbyServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@Feature("Integration Tests")
@Stories(@Story("Clustering"))
public class JdbcClusterAppTestCase extends AbstractEeAppControl {

  private static final Logger LOGGER = LoggerFactory.getLogger(JdbcClusterAppTestCase.class);

  private static final int NUMBER_OF_NODES = 1;
  private final static String APPLICATION = "jdbc-cluster";
  private static final BundleDescriptor applicationDescriptor = new BundleDescriptor.Builder()
      .setGroupId("test")
      .setArtifactId(APPLICATION)
      .setVersion("1.0.0")
      .setClassifier("mule-application")
      .build();
  private static final File applicationArtifact = installMavenArtifact(APPLICATION, applicationDescriptor);
  private static final int DEPLOY_TIMEOUT = 60;
  /**
   * The port is resolved once, when the class loads, so the deployment property and the request
   * URLs in the test use the same value.
   */
  private static final int httpPort = new DynamicPort("httpPort").getNumber();

  private static final int jdbcPort = new DynamicPort("db.port").getNumber();
  /**
   * start() is chained here so the server is already running when the driver class and URI below
   * are read from it.
   */
  private static final DerbyServer database = new DerbyServer(jdbcPort).start();
  private static final String jdbcDriverClass = database.getDriverClass();
  private static final String dbName = "derbyDB";
  private static final String jdbcStoreURL = database.getUri(dbName);
  private static final String derbyClientJarURL =
      getResourceAsUrl("sources/jar/derbyclient-10.13.1.1.jar", JdbcClusterAppTestCase.class).getFile();

  /**
   * The cluster id, the partitioned-sync2backup schema and the three jdbcstore properties are the
   * runtime settings under test. Only the store URL is wrapped in literal double quotes.
   */
  private static ClusterDeployment deployment =
      clusterDeploymentWithDefaultConfig(NUMBER_OF_NODES)
          .withLibraries(derbyClientJarURL)
          .withApplications(applicationArtifact.getAbsolutePath())
          .withProperty("-M-DhttpPort", String.valueOf(httpPort))
          .withProperty("-M-Dmule.clusterSchema", "partitioned-sync2backup")
          .withProperty("-M-Dmule.clusterId", "cl-id")
          .withProperty("-M-Dmule.cluster.jdbcstoreurl", "\"" + jdbcStoreURL + "\"")
          .withProperty("-M-Dmule.cluster.jdbcstoredriver", jdbcDriverClass)
          .withProperty("-M-Dmule.cluster.jdbcstorequerystrategy", "default")
          .timeout(DEPLOY_TIMEOUT)
          .deploy();

  @ClassRule
  public static TestRule chain = RuleChain.outerRule(database).around(deployment)
      .around(AbstractEeAppControl.chain);

  @Test
  @Ignore("EE-7595")
  public void storedValueIsTheSameThatRetrieved() throws IOException {
    Get("http://localhost:" + httpPort + "/store").execute();
    // The restart sits between the store and retrieve calls, so the expected value of 4 comes back
    // only if the stored value outlived the restart.
    getMule().restart();
    Get("http://localhost:" + httpPort + "/retrieve").execute().handleResponse(httpResponse -> {
      // The body lines are joined and parsed as an integer. A non-numeric body fails the test with
      // a NumberFormatException rather than an assertion error.
      try (BufferedReader br = new BufferedReader(new InputStreamReader(httpResponse.getEntity().getContent()))) {
        final String contentAsString = br.lines().collect(Collectors.joining(System.lineSeparator()));
        LOGGER.info("Retrieved string: " + contentAsString);
        final Integer retrievedValue = Integer.parseInt(contentAsString);
        assertThat(retrievedValue, is(4));
      }
      return null;
    });
  }

  @Override
  public int getTestTimeoutSecs() {
    return DEFAULT_TIMEOUT_TEST_SECS;
  }
}

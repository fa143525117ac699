/*
 * Runs a DB select against a database that a deployed application reaches through a Spring data
 * source. The database is either an embedded Derby server started at class load or an external one
 * described by system properties. Static fields resolve the connection settings in declaration
 * order and feed them to the Mule deployment as -M-D arguments. Class setup, class teardown and
 * the single test each call a path over HTTP through execute, which asserts status 200 and returns
 * the body. Parameters come from an enclosing parameterized suite when one set them, otherwise
 * from system properties.
 */
package com.garletia.mule.distributions.server;

import com.github.peterwippermann.junit4.parameterizedsuite.ParameterContext;
import com.garletia.mule.distributions.server.util.HttpUtils;
import com.garletia.mule.test.infrastructure.EeDistributionTestsUtils;

import io.qameta.allure.Description;
import io.qameta.allure.Feature;
import io.qameta.allure.Step;
import io.qameta.allure.Story;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.http.HttpResponse;
import org.hamcrest.CoreMatchers;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.ClassRule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.mule.runtime.module.artifact.api.descriptor.BundleDescriptor;
import org.mule.runtime.module.deployment.impl.internal.builder.JarFileBuilder;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.DynamicPort;
import org.mule.tck.junit4.rule.SystemProperty;
import org.mule.test.http.functional.matcher.HttpResponseStatusCodeMatcher;
import org.mule.test.infrastructure.maven.MavenTestUtils;
import org.mule.test.infrastructure.process.rules.DerbyServer;
import org.mule.test.infrastructure.process.rules.MuleDeployment;

@Feature("Integration Tests")
@Story("DB Extension")
@RunWith(Parameterized.class)
public class SpringModuleTestCase extends AbstractMuleTestCase {

  /**
   * Requires the db.driver system property. Example: a driver file named derby-10.14.jar gives the
   * name derby-10.14. The file name must contain a dot, because lastIndexOf returning -1 would
   * make substring throw while the class loads.
   */
  private static final File DB_DRIVER_JAR = new File(System.getProperty("db.driver"));
  // Driver jar file name without its extension
  private static final String DB_DRIVER_NAME = DB_DRIVER_JAR.getName().substring(0, DB_DRIVER_JAR.getName().lastIndexOf('.'));
  private static final JarFileBuilder DB_DRIVER = new JarFileBuilder(DB_DRIVER_NAME, DB_DRIVER_JAR);

  private static final String APPLICATION = "spring-module";

  // Application descriptors
  private static final BundleDescriptor applicationDescriptor =
      new BundleDescriptor.Builder().setGroupId("test").setArtifactId(APPLICATION).setVersion("1.0.0").setClassifier("mule-application")
          .build();

  private static final int TIMEOUT = 120;

  // Application artifacts
  private static final File applicationArtifact = MavenTestUtils.installMavenArtifact(APPLICATION, applicationDescriptor);

  private static final String httpPort = new DynamicPort("http.port").getValue();
  private static final String endpoint = "http://127.0.0.1:" + httpPort + "/";

  private static final String GENERIC_DB_CONFIG_CONNECTION_NAME = "genericDbConfig";
  private static final String ORACLE_DB_CONFIG_CONNECTION_NAME = "oracleDbConfig";
  private static final String MYSQL_DB_CONFIG_CONNECTION_NAME = "mysqlDbConfig";

  // DB connection information
  private static final boolean isDdConfigConnectionGeneric = StringUtils.isEmpty(System.getProperty("db.config.connection"));
  /**
   * Embedded mode is chosen only when both database.url and db.config.connection are unset or
   * empty; setting either one switches every setting below to system properties.
   */
  private static final boolean isEmbedded = StringUtils.isEmpty(System.getProperty("database.url")) && isDdConfigConnectionGeneric;

  /**
   * Falls back to the generic connection name when db.config.connection is empty, otherwise passes
   * that property through unchanged.
   */
  private static final String dbConfigConnection =
      isDdConfigConnectionGeneric ? GENERIC_DB_CONFIG_CONNECTION_NAME : System.getProperty("db.config.connection");
  /**
   * An embedded run picks a free port; an external run must set db.port, or parsing a null value
   * throws and the class fails to load.
   */
  private static final int dbPort = isEmbedded ? new DynamicPort("db.port").getNumber() : new Integer(System.getProperty("db.port"));
  /**
   * The Derby server is started during class initialization, before any rule or setup runs. It
   * stays null for external databases, which is why every later use checks isEmbedded first.
   */
  private static final DerbyServer database = isEmbedded ? new DerbyServer(dbPort).start() : null;
  private static final String dbDriverClass = isEmbedded ? database.getDriverClass() : System.getProperty("db.driver.class");
  /**
   * Defaults to this class's simple name, so the database is named SpringModuleTestCase unless
   * db.name is set.
   */
  private static final String dbName = System.getProperty("db.name", SpringModuleTestCase.class.getSimpleName());
  private static final String dbHost = System.getProperty("db.host");
  private static final String dbPassword = System.getProperty("db.password");
  private static final String dbUser = System.getProperty("db.user");
  private static String url = isEmbedded ? database.getUri(dbName) : System.getProperty("database.url");

  @Parameterized.Parameters(name = "engine: {0}, driver: {1}")
  public static Iterable<Object[]> params() {
    // When a parameterized suite runs this class, its shared parameter row is used. Run alone, the
    // class builds one row from db.engine and the driver name, giving a single run.
    if (ParameterContext.isParameterSet()) {
      return Collections.singletonList(ParameterContext.getParameter(Object[].class));
    } else {
      return Collections.singletonList(new String[] {System.getProperty("db.engine"), DB_DRIVER_NAME});
    }
  }

  public SpringModuleTestCase(String dbEngine, String dbDriver) {
    this.dbEngine = dbEngine;
    this.dbDriver = dbDriver;
  }

  @ClassRule
  public static TemporaryFolder temporaryFolder = new TemporaryFolder();

  /**
   * Every resolved connection setting is passed as a -M-D argument, with the URL wrapped in double
   * quotes so it goes over as one quoted value.
   */
  public static MuleDeployment standalone =
      AbstractEeAppControl.builderWithDefaultConfig()
          .withApplications(applicationArtifact.getAbsolutePath())
          .withProperty("-M-Dhttp.port", httpPort)
          .withProperty("-M-Ddb.url", "\"" + url + "\"")
          .withProperty("-M-Ddb.driver.class", dbDriverClass)
          .withProperty("-M-Ddb.host", dbHost)
          .withProperty("-M-Ddb.name", dbName)
          .withProperty("-M-Ddb.port", Integer.toString(dbPort))
          .withProperty("-M-Ddb.user", dbUser)
          .withProperty("-M-Ddb.password", dbPassword)
          .withProperty("-M-Ddb.config.connection", dbConfigConnection)
          .withProperty("-M-DdoTestConnectivity", "false")
          .timeout(TIMEOUT)
          .deploy();

  /**
   * The enforcement property rule is outermost, so it is set before the server starts.
   */
  @ClassRule
  public static TestRule chain =
      RuleChain.outerRule(new SystemProperty("mule.test.muleParam.-M-Dmule.jvm.version.extension.enforcement", "LOOSE"))
          .around(standalone);

  private final String dbEngine;
  private final String dbDriver;

  @BeforeClass
  public static void setup() throws IOException {
    execute("setup");
  }

  @AfterClass
  public static void tearDown() throws IOException {
    // The teardown request goes out while the server is still running, and the embedded database
    // is stopped only after that request returns.
    execute("teardown");
    if (isEmbedded) {
      database.stop();
    }
  }

  @Override
  public int getTestTimeoutSecs() {
    return EeDistributionTestsUtils.SHORT_TIMEOUT_TEST_SECS;
  }

  @Test
  @Description("This test exercises a DB select over a database set up using Spring DataSource reference")
  public void dbSelect() {
    // The test path must answer with exactly the body 0.
    Assert.assertThat(execute("test"), CoreMatchers.is("0"));
  }

  @Step("Execute GET Request")
  private static String execute(String... path) {
    final String url = endpoint + Arrays.stream(path).collect(Collectors.joining("/"));
    try {
      final HttpResponse response = HttpUtils.Get(url).execute().returnResponse();
      // A non-200 status fails the assertion here, in setup and teardown as well as in the test.
      Assert.assertThat(response, HttpResponseStatusCodeMatcher.hasStatusCode(200));
      return IOUtils.toString(response.getEntity().getContent());
    } catch (IOException e) {
      // The exception message names only the first path segment, and the IOException is not
      // attached as its cause.
      throw new RuntimeException("Failed to execute " + path[0]);
    }
  }

}

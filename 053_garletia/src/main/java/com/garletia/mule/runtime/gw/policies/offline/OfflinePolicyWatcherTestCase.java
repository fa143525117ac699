/*
 * Tests a watcher over the offline policies folder that turns file creation, replacement and
 * deletion into calls on a mocked MultiplexingPolicyDeploymentService. setUp builds a new watcher
 * around a fresh mock, captures the test logger of the watcher's listener, then calls initialise
 * and start, so every test begins with a running watcher. Each test places a file in
 * PolicyFolders.getOfflinePoliciesFolder() and then polls the mock until the expected calls
 * appear. Because detection is asynchronous, assertions are only ever made inside a PollingProber,
 * or after a sleep.
 */
package com.garletia.mule.runtime.gw.policies.offline;

import static junit.framework.TestCase.assertTrue;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.atLeast;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.verify;
import static org.mockito.Mockito.verifyNoMoreInteractions;

import com.github.valfirst.slf4jtest.TestLogger;
import com.github.valfirst.slf4jtest.TestLoggerFactory;
import com.garletia.anypoint.tests.DescriptiveProbe;
import com.garletia.mule.runtime.gw.api.folders.PolicyFolders;
import com.garletia.mule.runtime.gw.policies.service.MultiplexingPolicyDeploymentService;
import com.garletia.mule.runtime.gw.reflection.Inspector;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.StandardCopyOption;

import org.apache.commons.io.FileUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.RuleChain;
import org.junit.rules.TestRule;
import org.mule.runtime.api.exception.MuleException;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.junit4.rule.LogCleanup;
import org.mule.tck.junit4.rule.SystemPropertyTemporaryFolder;
import org.mule.tck.probe.PollingProber;

public class OfflinePolicyWatcherTestCase extends AbstractMuleTestCase {

  /**
   * Binds the mule.home system property to a fresh temporary folder for each test.
   */
  @Rule
  public SystemPropertyTemporaryFolder muleHome = new SystemPropertyTemporaryFolder("mule.home");

  /**
   * The chain holds a single rule, LogCleanup, applied around each test.
   */
  @Rule
  public TestRule chain = RuleChain.outerRule(new LogCleanup());

  private MultiplexingPolicyDeploymentService policyDeploymentService;
  /**
   * Logger of the listener's class, read only by the extension test to look for its warning text.
   */
  private TestLogger logger;

  public OfflinePolicyWatcherTestCase() throws IOException {
  }

  @Before
  public void setUp() throws MuleException {
    policyDeploymentService = mock(MultiplexingPolicyDeploymentService.class);
    OfflinePolicyWatcher offlinePolicyWatcher = new OfflinePolicyWatcher(policyDeploymentService);
    // Reads the listener out of the constructed watcher before it starts, so the captured logger
    // is in place before any file event.
    overrideLogger(offlinePolicyWatcher);
    offlinePolicyWatcher.initialise();
    offlinePolicyWatcher.start();
  }

  @Test
  public void newFileIsDetected() throws URISyntaxException, IOException {
    File offlineDefinitionFile = new File(PolicyFolders.getOfflinePoliciesFolder(), "policy-definition.json");
    atomicCopyFile(definitionFile(), offlineDefinitionFile);

    // Retries the probe every 200 ms for up to 2000 ms and fails if it never passes;
    // verifyNoMoreInteractions makes newPolicy the only call allowed, so a stray removal on
    // creation also fails.
    new PollingProber(2000, 200).check(
      new DescriptiveProbe(
        () -> {
            verify(policyDeploymentService).newPolicy(any());
            verifyNoMoreInteractions(policyDeploymentService);
        })
    );
  }

  @Test
  public void invalidDefinitionNotDeployed() throws URISyntaxException, IOException, InterruptedException {
    File offlineDefinitionFile = new File(PolicyFolders.getOfflinePoliciesFolder(), "policy-definition.json");
    atomicCopyFile(invalidDefinitionFile(), offlineDefinitionFile);
    // Detection is asynchronous, so the watcher gets time to handle the file before the check.
    Thread.sleep(2000);
    // After the sleep, the probe confirms that no call at all reached the service.
    new PollingProber(2000, 200).check(
      new DescriptiveProbe(
        () -> {
          verifyNoMoreInteractions(policyDeploymentService);
        })
    );
  }

  @Test
  public void invalidExtensionInNewFileIsIgnored() throws URISyntaxException, IOException, InterruptedException {
    File invalidFile = new File(PolicyFolders.getOfflinePoliciesFolder(), "policy.xml");
    atomicCopyFile(invalidExtensionFile(), invalidFile);
    // Both conditions must hold in the same probe run: a logged message containing "Invalid
    // extension" and no call on the service.
    new PollingProber(2000, 200).check(
      new DescriptiveProbe(
        () -> {
            assertTrue(logger.getAllLoggingEvents().stream().anyMatch(
              logLine -> logLine.getMessage().contains("Invalid extension")
            ));
            verifyNoMoreInteractions(policyDeploymentService);
        })
    );
  }

  @Test
  public void modificationIsDetected() throws URISyntaxException, IOException {
    // Waits for the first deployment, so the later overwrite is seen as a change to an existing
    // policy rather than as a new file.
    atomicCopyFile(definitionFile(), new File(PolicyFolders.getOfflinePoliciesFolder(), "policy-definition.json"));
    new PollingProber(2000, 200).check(
      new DescriptiveProbe(
        () -> verify(policyDeploymentService).newPolicy(any())
      )
    );

    // A plain copy over the existing file rather than an atomic move, so the watcher may see more
    // than one event; hence the atLeast counts below.
    FileUtils.copyFile(updatedDefinitionFile(), new File(PolicyFolders.getOfflinePoliciesFolder(), "policy-definition.json"));

    new PollingProber(2000, 200).check(
      new DescriptiveProbe(
        () -> {
            // Expects the initial deployment plus a redeployment, with at least one removal of the
            // earlier version in between, and nothing else.
            verify(policyDeploymentService, atLeast(2)).newPolicy(any());
            verify(policyDeploymentService, atLeast(1)).removePolicy(any());
            verifyNoMoreInteractions(policyDeploymentService);
        })
    );
  }

  @Test
  public void removeIsDetected() throws URISyntaxException, IOException {
    File offlineDefinitionFile = new File(PolicyFolders.getOfflinePoliciesFolder(), "policy-definition.json");
    atomicCopyFile(definitionFile(), offlineDefinitionFile);
    new PollingProber(2000, 200).check(
      new DescriptiveProbe(
        () -> verify(policyDeploymentService).newPolicy(any())
      )
    );

    // The result is asserted so that a failed delete shows up here instead of as a probe timeout.
    boolean deleted = offlineDefinitionFile.delete();
    assertTrue(deleted);

    new PollingProber(2000, 200).check(
      new DescriptiveProbe(
        () -> {
            verify(policyDeploymentService).newPolicy(any());
            // Removal is by id, and the expected id "policy-definition" is the file name without
            // its .json extension.
            verify(policyDeploymentService).removePolicyById("policy-definition");
            verifyNoMoreInteractions(policyDeploymentService);
        })
    );
  }

  /**
   * Resolves test resources from the classpath; toURI then new File needs each resource to sit on
   * the file system rather than inside a jar.
   */
  private File definitionFile() throws URISyntaxException {
    return new File(this.getClass().getResource("/json/full-definition.json").toURI());
  }

  private File updatedDefinitionFile() throws URISyntaxException {
    return new File(this.getClass().getResource("/json/updated-definition.json").toURI());
  }

  private File invalidDefinitionFile() throws URISyntaxException {
    return new File(this.getClass().getResource("/json/offline-invalid-field-definition.json").toURI());
  }

  private File invalidExtensionFile() throws URISyntaxException {
    return new File(this.getClass().getResource("/templates/template.xml").toURI());
  }

  private void overrideLogger(OfflinePolicyWatcher offlinePolicyWatcher) {
    // Inspector reads the watcher's "listener" field by reflection; the cast fails if that field
    // holds anything other than an OfflinePolicyListener.
    OfflinePolicyListener offlinePolicyListener = (OfflinePolicyListener) new Inspector(offlinePolicyWatcher).read("listener");
    logger = TestLoggerFactory.getTestLogger(offlinePolicyListener.getClass());
  }

  public static void atomicCopyFile(File srcFile, File destFile)
    throws IOException
  {
    // copy to a temp location with a different name to ensure an atomic operation
    File tmp = org.codehaus.plexus.util.FileUtils.createTempFile("working", "save", null);
    FileUtils.copyFile(srcFile, tmp);
    FileUtils.moveFile(tmp, destFile, StandardCopyOption.ATOMIC_MOVE);
  }

}

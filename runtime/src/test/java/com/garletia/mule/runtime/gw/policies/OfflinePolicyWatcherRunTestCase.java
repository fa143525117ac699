package com.garletia.mule.runtime.gw.policies;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.is;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.ArgumentMatchers.anyString;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.never;
import static org.mockito.Mockito.timeout;
import static org.mockito.Mockito.verify;

import com.garletia.mule.runtime.gw.api.folders.PolicyFolders;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.policies.offline.OfflinePolicyWatcher;
import com.garletia.mule.runtime.gw.policies.service.MultiplexingPolicyDeploymentService;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.mockito.ArgumentCaptor;

/**
 * A policy definition dropped in the offline policies folder is deployed; deleting the file removes the policy; files
 * that are not policy definitions are ignored.
 */
public class OfflinePolicyWatcherRunTestCase {

  @Rule
  public TemporaryFolder muleHome = new TemporaryFolder();

  private final MultiplexingPolicyDeploymentService deploymentService = mock(MultiplexingPolicyDeploymentService.class);
  private OfflinePolicyWatcher watcher;

  @Before
  public void setUp() {
    // Set before the watcher is built and before any folder lookup, so the offline folder resolves
    // under the temporary folder.
    System.setProperty("mule.home", muleHome.getRoot().getAbsolutePath());
    watcher = new OfflinePolicyWatcher(deploymentService);
    watcher.initialise();
    watcher.start();
  }

  @After
  public void tearDown() {
    // Stopped before mule.home is cleared, while the watched folder still resolves.
    watcher.stop();
    System.clearProperty("mule.home");
  }

  @Test
  public void droppedDefinitionDeployedAndRemovedWithItsFile() throws Exception {
    File definition = drop("client-id.json", "{\"templateKey\": {\"groupId\": \"org.example\", \"assetId\": \"client-id\", "
        + "\"version\": \"1.0.0\"}, \"apis\": [{\"id\": 3}], \"order\": 2, \"configuration\": {\"header\": \"client_id\"}}");

    ArgumentCaptor<PolicyDefinition> deployed = ArgumentCaptor.forClass(PolicyDefinition.class);
    // The watcher reacts in the background, so this waits up to 5 s for the call.
    verify(deploymentService, timeout(5000)).newPolicy(deployed.capture());
    // The name comes from the file name without ".json": "client-id.json" becomes "client-id".
    assertThat(deployed.getValue().getName(), is("client-id"));
    // A definition read from a file is marked offline.
    assertThat(deployed.getValue().isOnline(), is(false));
    // "apis": [{"id": 3}] becomes ApiKey 3.
    assertThat(deployed.getValue().getApiKeys().get(0), is(new ApiKey(3L)));
    assertThat(deployed.getValue().getConfigurationData().getConfiguration().get("header"), is("client_id"));

    Files.delete(definition.toPath());
    // Removal is keyed by the same file-derived name.
    verify(deploymentService, timeout(5000)).removePolicyById("client-id");
  }

  @Test
  public void otherFilesIgnored() throws Exception {
    drop("notes.xml", "<policy/>");
    // Valid JSON that lacks "order" must be ignored, just like a non-JSON file.
    drop("no-order.json", "{\"templateKey\": {\"groupId\": \"g\", \"assetId\": \"a\", \"version\": \"1\"}, \"apis\": [{\"id\": 3}]}");

    // There is nothing to wait on for a never() check, so this sleeps a fixed 2 s. A reaction that
    // comes later would go unnoticed.
    Thread.sleep(2000);
    verify(deploymentService, never()).newPolicy(any());
    verify(deploymentService, never()).removePolicyById(anyString());
  }

  /**
   * Written under another name first and moved in, so the watcher never reads a half-written file.
   */
  private File drop(String name, String content) throws Exception {
    // Created in the temporary folder root, outside the watched folder, so the watcher never sees
    // the partial file.
    File temp = muleHome.newFile(name + ".tmp");
    Files.write(temp.toPath(), content.getBytes(StandardCharsets.UTF_8));
    File target = new File(PolicyFolders.getOfflinePoliciesFolder(), name);
    // ATOMIC_MOVE throws AtomicMoveNotSupportedException instead of falling back to a copy when
    // the move cannot be atomic. The target folder must already exist.
    Files.move(temp.toPath(), target.toPath(), StandardCopyOption.ATOMIC_MOVE);
    return target;
  }
}

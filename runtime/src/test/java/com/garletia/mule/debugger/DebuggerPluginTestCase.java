package com.garletia.mule.debugger;

import static com.garletia.mule.debugger.example.DebuggerClientExample.callbackValue;
import static com.garletia.mule.debugger.example.DebuggerClientExample.definition;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.containsString;
import static org.hamcrest.Matchers.endsWith;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.garletia.mule.debugger.dto.Breakpoint;
import com.garletia.mule.debugger.dto.FieldPath;
import com.garletia.mule.debugger.dto.MuleMessageInfo;
import com.garletia.mule.debugger.dto.ObjectFieldDefinition;
import com.garletia.mule.debugger.example.DebuggerClientExample.Session;
import com.garletia.mule.debugger.remote.RemoteDebuggerServer;
import com.garletia.mule.debugger.request.AddBreakpointRequest;
import com.garletia.mule.debugger.request.DebugOperation;
import com.garletia.mule.debugger.request.EnableExceptionBreakpointRequest;
import com.garletia.mule.debugger.request.ExecuteScriptRequest;
import com.garletia.mule.debugger.request.ExitDebuggerRequest;
import com.garletia.mule.debugger.request.IDebuggerRequest;
import com.garletia.mule.debugger.request.LoadInnerFieldsRequest;
import com.garletia.mule.debugger.request.NextStepRequest;
import com.garletia.mule.debugger.request.RemoveBreakpointRequest;
import com.garletia.mule.debugger.request.ResumeDebuggerRequest;
import com.garletia.mule.debugger.request.RunToProcessorDebuggerRequest;
import com.garletia.mule.debugger.request.SchedulerAction;
import com.garletia.mule.debugger.request.SchedulerRequest;
import com.garletia.mule.debugger.request.UpdateFieldRequest;
import com.garletia.mule.debugger.response.BreakpointAddedResponse;
import com.garletia.mule.debugger.response.BreakpointRemovedResponse;
import com.garletia.mule.debugger.response.ConnectionEstablishedResponse;
import com.garletia.mule.debugger.response.ExceptionBreakpointStatusChangedResponse;
import com.garletia.mule.debugger.response.ExecuteScriptResponse;
import com.garletia.mule.debugger.response.ExitDebuggerResponse;
import com.garletia.mule.debugger.response.IDebuggerResponse;
import com.garletia.mule.debugger.response.LoadInnerFieldsResponse;
import com.garletia.mule.debugger.response.MuleMessageArrivedResponse;
import com.garletia.mule.debugger.response.NextStepResponse;
import com.garletia.mule.debugger.response.ResumeResponse;
import com.garletia.mule.debugger.response.RunToProcessorResponse;
import com.garletia.mule.debugger.response.SchedulerStartResponse;
import com.garletia.mule.debugger.response.SchedulerStopResponse;
import com.garletia.mule.debugger.response.SchedulerTriggerResponse;
import com.garletia.mule.debugger.response.UpdatedFieldResponse;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junitpioneer.jupiter.RestoreSystemProperties;
import org.mule.runtime.api.deployment.meta.MuleArtifactLoaderDescriptor;
import org.mule.runtime.api.deployment.meta.MuleServerPluginModel.MuleServerPluginModelBuilder;
import org.mule.runtime.api.deployment.persistence.MuleServerPluginModelJsonSerializer;
import org.mule.runtime.module.artifact.api.descriptor.ArtifactDescriptor;
import org.mule.runtime.module.boot.internal.MuleContainer;

/**
 * The debugger as a server plugin of the started container, driven by a client on the serialized protocol against an
 * application whose flow "main" is: 0 set-payload 'hello', 1 set-variable greeting, 2 set-payload payload ++ ' world',
 * 3 logger.
 */
@RestoreSystemProperties
class DebuggerPluginTestCase {

  private static final String APP = "demo";

  @TempDir
  Path muleHome;

  private MuleContainer container;
  private int port;

  @AfterEach
  void stopContainer() {
    if (container != null) {
      container.stop();
    }
  }

  private void prepare(boolean enabled) throws IOException {
    try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
      port = socket.getLocalPort();
    }
    System.setProperty("mule.debug.enable", String.valueOf(enabled));
    System.setProperty("mule.debug.port", String.valueOf(port));
    System.setProperty("mule.debug.host", "127.0.0.1");
    Path plugins = muleHome.resolve("plugins");
    System.setProperty("mule.plugins.dir", plugins.toString());
    Path descriptor = plugins.resolve("debugger").resolve(ArtifactDescriptor.MULE_ARTIFACT_JSON_DESCRIPTOR_LOCATION);
    Files.createDirectories(descriptor.getParent());
    Files.writeString(descriptor, new MuleServerPluginModelJsonSerializer().serialize(new MuleServerPluginModelBuilder()
        .setName("debugger").setMinMuleVersion("4.0.0")
        .withBundleDescriptorLoader(new MuleArtifactLoaderDescriptor("mule", Collections.emptyMap()))
        .withPluginClassName("com.garletia.mule.debugger.server.impl.DebuggerPlugin").build()));
    Files.createDirectories(muleHome.resolve("apps"));
    Files.writeString(muleHome.resolve("apps").resolve(APP + ".properties"), String.join("\n",
        "flow.main=set-payload:'hello';set-variable:greeting='hi';set-payload:payload ++ ' world';logger:payload",
        "flow.failing=set-payload:'x';set-payload:noSuchThing"));
  }

  private void startContainer() throws Exception {
    container = new MuleContainer(muleHome.toFile(), muleHome.toFile());
    container.start();
  }

  private static MuleMessageInfo stopped(Session session) {
    return session.await(MuleMessageArrivedResponse.class).getMessageInfo();
  }

  @Test
  void breakpointRoundTrip() throws Exception {
    prepare(true);
    startContainer();
    try (Session session = connectWhenListening()) {
      session.await(ConnectionEstablishedResponse.class);
      session.send(new AddBreakpointRequest(new Breakpoint("main/processors/1", APP)));
      session.await(BreakpointAddedResponse.class);

      session.send(new SchedulerRequest(SchedulerAction.TRIGGER, APP, "main", false));
      session.await(SchedulerTriggerResponse.class);
      MuleMessageInfo message = stopped(session);
      assertThat(message.getMessageProcessorInfo().getPath(), is("main/processors/1"));
      assertThat(definition(message, "payload").getValue(), containsString("hello"));

      session.send(new UpdateFieldRequest(new FieldPath("payload"), "'changed'"));
      assertThat(((ObjectFieldDefinition) callbackValue(session.await(UpdatedFieldResponse.class))).getValue(),
                 containsString("changed"));

      session.send(new NextStepRequest(message.getMuleMessageInfoId()));
      session.await(NextStepResponse.class);
      message = stopped(session);
      assertThat(message.getMessageProcessorInfo().getPath(), is("main/processors/2"));
      assertThat(definition(message, "payload").getValue(), containsString("changed"));

      session.send(new LoadInnerFieldsRequest(new FieldPath("vars")));
      ObjectFieldDefinition vars = (ObjectFieldDefinition) callbackValue(session.await(LoadInnerFieldsResponse.class));
      assertThat(vars.getInnerElements().stream().anyMatch(field -> field.getValue().contains("hi")), is(true));

      session.send(new RunToProcessorDebuggerRequest("main/processors/3", message.getMuleMessageInfoId()));
      session.await(RunToProcessorResponse.class);
      message = stopped(session);
      assertThat(message.getMessageProcessorInfo().getPath(), is("main/processors/3"));

      session.send(new ExecuteScriptRequest("payload ++ '!'"));
      assertThat(session.await(ExecuteScriptResponse.class).getScriptEvaluationInfo().getTypedValue(),
                 containsString("changed world!"));

      session.send(new ResumeDebuggerRequest(message.getMuleMessageInfoId()));
      session.await(ResumeResponse.class);

      session.send(new RemoveBreakpointRequest(new Breakpoint("main/processors/1", APP)));
      session.await(BreakpointRemovedResponse.class);
      session.send(new ExitDebuggerRequest());
      session.await(ExitDebuggerResponse.class);
    }
  }

  @Test
  void breakpointWithFalseConditionIsPassed() throws Exception {
    prepare(true);
    startContainer();
    try (Session session = connectWhenListening()) {
      session.await(ConnectionEstablishedResponse.class);
      session.send(new AddBreakpointRequest(new Breakpoint("main/processors/1", "payload == 'other'", APP),
                                            new Breakpoint("main/processors/3", APP)));
      session.await(BreakpointAddedResponse.class);
      session.send(new SchedulerRequest(SchedulerAction.TRIGGER, APP, "main", false));
      MuleMessageInfo message = stopped(session);
      assertThat(message.getMessageProcessorInfo().getPath(), is("main/processors/3"));
      session.send(new ResumeDebuggerRequest(message.getMuleMessageInfoId()));
      session.await(ResumeResponse.class);
      session.send(new ExitDebuggerRequest());
      session.await(ExitDebuggerResponse.class);
    }
  }

  @Test
  void exceptionBreakpointAndScheduler() throws Exception {
    prepare(true);
    startContainer();
    try (Session session = connectWhenListening()) {
      session.await(ConnectionEstablishedResponse.class);
      session.send(new EnableExceptionBreakpointRequest(true));
      assertThat(callbackValue(session.await(ExceptionBreakpointStatusChangedResponse.class)), is(true));

      session.send(new SchedulerRequest(SchedulerAction.TRIGGER, APP, "failing", false));
      MuleMessageArrivedResponse failure = session.await(MuleMessageArrivedResponse.class);
      assertThat(failure.getMessageInfo().getMessageProcessorInfo().getPath(), endsWith("failing/processors/1"));
      assertThat(failure.getExceptionCaused(), notNullValue());
      session.send(new ResumeDebuggerRequest(failure.getMessageInfo().getMuleMessageInfoId()));
      session.await(ResumeResponse.class);

      session.send(new SchedulerRequest(SchedulerAction.START, APP, null, true));
      session.await(SchedulerStartResponse.class);
      session.send(new SchedulerRequest(SchedulerAction.STOP, APP, null, true));
      session.await(SchedulerStopResponse.class);
      session.send(new ExitDebuggerRequest());
      session.await(ExitDebuggerResponse.class);
    }
  }

  @Test
  void requestOfAClassOutsideTheProtocolIsRefused() throws Exception {
    prepare(true);
    startContainer();
    try (Session session = connectWhenListening()) {
      session.await(ConnectionEstablishedResponse.class);
      session.send(new ForeignRequest());
      assertThat(session.awaitAny(IDebuggerResponse.class), instanceOf(ExitDebuggerResponse.class));
    }
  }

  /**
   * A request of a class that the protocol does not send.
   */
  static class ForeignRequest implements IDebuggerRequest {

    @Override
    public DebugOperation getOperation() {
      return DebugOperation.EXECUTE_SCRIPT;
    }
  }

  @Test
  void debuggerListensOnlyWhenEnabled() throws Exception {
    prepare(false);
    startContainer();
    assertThrows(ConnectException.class, () -> Session.connect(port).close());
  }

  @Test
  void stopClosesTheDebuggerPort() throws Exception {
    prepare(true);
    startContainer();
    try (Session session = connectWhenListening()) {
      session.await(ConnectionEstablishedResponse.class);
      session.send(new ExitDebuggerRequest());
      session.await(ExitDebuggerResponse.class);
    }
    container.stop();
    container = null;
    // the listening socket goes once the server thread, woken from its accept, has ended
    for (Thread thread : Thread.getAllStackTraces().keySet()) {
      if (thread instanceof RemoteDebuggerServer) {
        thread.join(10_000);
      }
    }
    assertThrows(ConnectException.class, () -> new Socket("127.0.0.1", port).close());
  }

  @Test
  void suspendHoldsTheStartUntilAClientConnects() throws Exception {
    prepare(true);
    System.setProperty("mule.debug.suspend", "true");
    container = new MuleContainer(muleHome.toFile(), muleHome.toFile());
    CompletableFuture<Void> start = CompletableFuture.runAsync(() -> {
      try {
        container.start();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    Thread.sleep(1000);
    assertThat(start.isDone(), is(false));
    try (Session session = connectWhenListening()) {
      session.await(ConnectionEstablishedResponse.class);
      start.get(20, TimeUnit.SECONDS);
      assertThat(container.getDeploymentService().findApplication(APP), notNullValue());
      session.send(new ExitDebuggerRequest());
      session.await(ExitDebuggerResponse.class);
    }
  }

  @Test
  void stopEndsTheProgramWhileTheStartIsSuspended() throws Exception {
    prepare(true);
    System.setProperty("mule.debug.suspend", "true");
    container = new MuleContainer(muleHome.toFile(), muleHome.toFile());
    CompletableFuture.runAsync(() -> {
      try {
        container.start();
      } catch (Exception e) {
        throw new IllegalStateException(e);
      }
    });
    Thread.sleep(1000);
    // What the wrapper does on SIGTERM or Ctrl-C while no client has connected yet
    CompletableFuture.runAsync(container::stop).get(10, TimeUnit.SECONDS);
    container = null;
  }

  /**
   * Every session of these tests is the client after a port probe (a connection dropped before the handshake).
   */
  private Session connectWhenListening() throws Exception {
    for (int attempt = 0;; attempt++) {
      try {
        new Socket("127.0.0.1", port).close();
        return Session.connect(port);
      } catch (ConnectException e) {
        if (attempt > 50) {
          throw e;
        }
        Thread.sleep(100);
      }
    }
  }
}

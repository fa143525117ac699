/*
 * Checks that an event built by the batch engine for a record carries the security context of the
 * parent event that started the job instance. The setup method builds a real security context from
 * a single-user test provider, with fixed credential and principal values. The test mocks the
 * parent event and wires it into a job instance. It registers a job on the engine and then
 * initialises the engine against a real Mule context. Last, it builds a record event and compares
 * its authentication values with the ones given in setup.
 */
package com.garletia.mule.runtime.module.batch;

import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.mockito.ArgumentMatchers.any;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mule.runtime.api.component.AbstractComponent.LOCATION_KEY;
import static org.mule.runtime.api.component.AbstractComponent.ROOT_CONTAINER_NAME_KEY;
import static org.mule.runtime.core.api.lifecycle.LifecycleUtils.initialiseIfNeeded;
import static org.mule.runtime.dsl.api.component.config.DefaultComponentLocation.from;

import com.garletia.mule.runtime.module.batch.api.record.Record;
import com.garletia.mule.runtime.module.batch.engine.BatchJobInstanceAdapter;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchJob;
import com.garletia.mule.runtime.module.batch.internal.DefaultBatchJobInstance;
import com.garletia.mule.runtime.module.batch.internal.engine.DefaultBatchEngine;
import com.garletia.mule.runtime.module.batch.internal.engine.RecordCompletableFuture;

import io.qameta.allure.Description;
import io.qameta.allure.Issue;

import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.function.Function;

import javax.xml.namespace.QName;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.mockito.InjectMocks;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnit;
import org.mockito.junit.MockitoRule;
import org.mule.functional.security.TestSingleUserSecurityProvider;
import org.mule.runtime.api.component.location.ComponentLocation;
import org.mule.runtime.api.component.location.ConfigurationComponentLocator;
import org.mule.runtime.api.component.location.Location.LocationImpl;
import org.mule.runtime.api.event.EventContext;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.metadata.TypedValue;
import org.mule.runtime.api.notification.NotificationListenerRegistry;
import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.api.security.SecurityContext;
import org.mule.runtime.core.api.config.bootstrap.ArtifactType;
import org.mule.runtime.core.api.construct.FlowConstruct;
import org.mule.runtime.core.api.context.notification.ServerNotificationManager;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.internal.context.DefaultMuleContext;
import org.mule.runtime.core.internal.context.DefaultMuleContextBuilder;
import org.mule.runtime.dsl.api.component.config.DefaultComponentLocation;
import org.mule.tck.junit4.AbstractMuleTestCase;

/**
 * Runs the engine with Mockito mocks in place of its locator and listener registry, so no real
 * flows have to be deployed.
 */
public class BatchEngineEventTestCase extends AbstractMuleTestCase {

  @Rule
  public MockitoRule rule = MockitoJUnit.rule();

  /**
   * The engine is created here, and the Mockito rule fills its matching fields with the mocked
   * locator and registry before each test.
   */
  @InjectMocks
  private final DefaultBatchEngine defaultBatchEngine = new DefaultBatchEngine();

  @Mock
  private ConfigurationComponentLocator componentLocator;

  @Mock
  NotificationListenerRegistry notificationListenerRegistry;

  /**
   * Rebuilt before each test and handed out as the parent event's security context, so each test
   * starts from a known authentication.
   */
  private SecurityContext securityContext;

  @Before
  public void setup() throws Exception {
    final TestSingleUserSecurityProvider securityProvider = new TestSingleUserSecurityProvider();
    securityProvider.initialise();
    // The credentials "test" and principal "test123" are the exact strings the test asserts on
    // later. The property accessors return null because nothing here reads them.
    securityContext = securityProvider.createSecurityContext(new Authentication() {

      @Override
      public Object getCredentials() {
        return "test";
      }

      @Override
      public Object getPrincipal() {
        return "test123";
      }

      public Map<String, Object> getProperties() {
        return null;
      }

      public Authentication setProperties(Map<String, Object> properties) {
        return null;
      }
    });
  }

  @Test
  @Issue("W-11493901")
  @Description("Checks that  in batches the SecurityContext from parent core event is propagated to the batch CoreEvent")
  public void createEventBuilder() throws Exception {
    CoreEvent muleEvent = mock(CoreEvent.class);
    FlowConstruct flowConstruct = mock(FlowConstruct.class);
    // Any location lookup through the locator yields the mocked flow construct, so flow resolution
    // during event creation has something to return.
    when(componentLocator.find(any(LocationImpl.class))).thenReturn(Optional.of(flowConstruct));

    EventContext eventCtx = mock(EventContext.class);
    when(eventCtx.getOriginatingLocation()).thenReturn(from("flow/locn/processor0"));

    // This stub is what the test is about: the parent event exposes the security context built in
    // setup.
    when(muleEvent.getSecurityContext()).thenReturn(securityContext);

    // A correlation id and one variable give the parent event the ordinary contents that event
    // creation may read.
    when(muleEvent.getCorrelationId()).thenReturn("xyz");
    Map<String, TypedValue<?>> variables = new HashMap<>();
    variables.put("abc", TypedValue.of("def"));
    when(muleEvent.getVariables()).thenReturn(variables);
    when(muleEvent.getContext()).thenReturn(eventCtx);

    Record record = mock(Record.class);

    // The job instance holds the mocked parent event, which is the source the assertions expect
    // the security context to come from.
    BatchJobInstanceAdapter jobInstance = new DefaultBatchJobInstance("abc", "xyz", muleEvent);

    ServerNotificationManager mockNotificationManager = mock(ServerNotificationManager.class);

    // A real context for an application artifact, with a mocked notification manager so that
    // notifications fired during the test need no real listeners.
    DefaultMuleContextBuilder muleContextBuilder = new DefaultMuleContextBuilder(ArtifactType.APP);
    muleContextBuilder.setNotificationManager(mockNotificationManager);
    DefaultMuleContext defaultMuleContext = (DefaultMuleContext) muleContextBuilder.buildMuleContext();
    ComponentLocation location = mock(DefaultComponentLocation.class);
    // The location and root container name annotations give the job a component location before it
    // is registered.
    Map<QName, Object> newAnnotations = new HashMap<>();
    newAnnotations.put(LOCATION_KEY, location);
    newAnnotations.put(ROOT_CONTAINER_NAME_KEY, "ROOT_CONTAINER_NAME");

    RecordCompletableFuture externalCompletion = mock(RecordCompletableFuture.class);

    // The job is built on the same Mule context that the engine is initialised with below.
    DefaultBatchJob defaultBatchJob = new DefaultBatchJob("xyz", 2, defaultMuleContext);

    defaultBatchJob.setAnnotations(newAnnotations);
    // The job is registered before the engine is initialised.
    defaultBatchEngine.registerBatchJob(defaultBatchJob);
    initialiseIfNeeded(defaultBatchEngine, true, defaultMuleContext);

    Message message = mock(Message.class);
    // The factory ignores the event context it is given and always returns the same mocked
    // message.
    Function<EventContext, Message> messageFactory = e -> message;

    // The builder from the engine has no message yet, so one is set before build.
    CoreEvent event =
        (defaultBatchEngine.createEventBuilder(record, jobInstance, externalCompletion)).message(messageFactory).build();

    // Verify that the created batch CoreEvent has the same SecurityContext as the parent CoreEvent
    assertThat(event.getSecurityContext().getAuthentication().getCredentials().toString(), is("test"));
    // Both the credentials and the principal are checked, so a context that only shares one of the
    // two values would not pass.
    assertThat(event.getSecurityContext().getAuthentication().getPrincipal().toString(), is("test123"));

  }

}

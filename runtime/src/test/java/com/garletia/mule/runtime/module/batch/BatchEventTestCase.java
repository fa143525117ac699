/*
 * Checks that converting an event to a batch event and back keeps its correlation id and logging
 * variables. It also checks that a security-aware batch event exposes the authentication of the
 * event it was built from. Setup mocks the job's Mule context and a flow. It then makes a root
 * event context with one correlation id and a child context with another, so the tests can tell
 * which id survives the round trip.
 */
package com.garletia.mule.runtime.module.batch;

import static java.util.Optional.empty;
import static org.hamcrest.CoreMatchers.instanceOf;
import static org.hamcrest.CoreMatchers.is;
import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.core.IsNull.notNullValue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;
import static org.mule.runtime.core.api.event.EventContextFactory.create;

import com.garletia.mule.runtime.module.batch.engine.BatchJobAdapter;

import io.qameta.allure.Issue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.mockito.Mock;
import org.mockito.junit.MockitoJUnit;
import org.mockito.junit.MockitoRule;
import org.mule.runtime.api.message.Message;
import org.mule.runtime.api.security.Authentication;
import org.mule.runtime.api.security.SecurityContext;
import org.mule.runtime.core.api.MuleContext;
import org.mule.runtime.core.api.construct.FlowConstruct;
import org.mule.runtime.core.api.event.CoreEvent;
import org.mule.runtime.core.internal.event.DefaultEventBuilder;
import org.mule.runtime.core.internal.event.DefaultEventContext;
import org.mule.runtime.core.privileged.event.BaseEventContext;
import org.mule.runtime.core.privileged.event.PrivilegedEvent;
import org.mule.tck.junit4.AbstractMuleTestCase;
import org.mule.tck.size.SmallTest;

@SmallTest
public class BatchEventTestCase extends AbstractMuleTestCase {

  /**
   * Fixed identifiers returned by the mocked Mule context and flow.
   */
  private static final String UNIQUEID = "uniqueid";
  private static final String SERVERID = "serverid";
  private static final String CORRELATIONID = "correlationid";
  private static final String ROOTCORRELATIONID = "root correlation id";

  @Rule
  public MockitoRule mockitorule = MockitoJUnit.rule();

  @Mock
  private BatchJobAdapter job;

  @Mock
  private MuleContext muleContext;

  @Mock
  private FlowConstruct flow;

  private BaseEventContext context;

  @Before
  public void setUp() throws Exception {
    // The job hands out the mocked Mule context, which supplies the unique and server ids.
    when(job.getMuleContext()).thenReturn(muleContext);
    when(muleContext.getUniqueIdString()).thenReturn(UNIQUEID);
    when(muleContext.getId()).thenReturn(SERVERID);
    when(flow.getServerId()).thenReturn(SERVERID);
    when(flow.getUniqueIdString()).thenReturn(UNIQUEID);
    // The flow reports no statistics and no Mule context, so context creation relies only on the
    // ids stubbed above.
    when(flow.getStatistics()).thenReturn(null);
    when(flow.getMuleContext()).thenReturn(null);

    final BaseEventContext parentContext =
        (BaseEventContext) create(flow, muleContext.getEventContextService(), null, ROOTCORRELATIONID);

    // The child context has an empty location and its own correlation id, distinct from the
    // root's.
    context = DefaultEventContext.child(parentContext, empty(), CORRELATIONID);
  }

  @Test
  @Issue("EE-8167")
  public void representsEventWithCorrectCorrelationId() {
    final Message message = Message.of("p");
    final PrivilegedEvent event = PrivilegedEvent.builder(context).message(message).build();
    // Round trip: the event is wrapped as a batch event and then rebuilt through a builder for the
    // mocked job, with null as the second argument.
    final BatchEvent batchEvent = BatchEvent.of(event);
    // The rebuilt builder needs a message before it can build.
    final CoreEvent resultEvent = batchEvent.asEventBuilder(job, null).message(message).build();

    // Expects the child's id "correlationid", not the root's "root correlation id".
    assertThat(resultEvent.getContext().getCorrelationId(), is(CORRELATIONID));
  }

  @Test
  @Issue("EE-8167")
  public void representsEventWithLoggingVariables() {
    final Message message = Message.of("p");
    final PrivilegedEvent event =
        PrivilegedEvent.builder(context).message(message).addLoggingVariable("key", "value").build();
    final BatchEvent batchEvent = BatchEvent.of(event);
    final CoreEvent resultEvent = batchEvent.asEventBuilder(job, null).message(message).build();

    // Only a privileged event exposes logging variables, so the type is checked before the cast.
    assertThat(resultEvent, is(instanceOf(PrivilegedEvent.class)));
    final PrivilegedEvent result = (PrivilegedEvent) resultEvent;

    assertThat(result.getLoggingVariables().isPresent(), is(true));
    // The variables must be present, with one entry holding the same pair that was added.
    assertThat(result.getLoggingVariables().get().size(), is(1));
    assertThat(result.getLoggingVariables().get().get("key"), is("value"));
  }


  @Test
  @Issue("W-11493901")
  public void verifySecurityContext() {
    final Message message = Message.of("p");
    // A mocked event context is enough here, since only the security context is under test.
    BaseEventContext messageContext = mock(BaseEventContext.class);
    SecurityContext securityContext = mock(SecurityContext.class);
    Authentication authentication = mock(Authentication.class);
    // The credentials "test123" and principal "test" are distinct values, so a swap of the two
    // would fail the checks.
    when(authentication.getCredentials()).thenReturn("test123");
    when(authentication.getPrincipal()).thenReturn("test");
    when(securityContext.getAuthentication()).thenReturn(authentication);
    DefaultEventBuilder builder = new DefaultEventBuilder(messageContext).securityContext(securityContext).message(message);
    CoreEvent event = builder.build();
    final BatchEventWithSecurity batchEvent = BatchEventWithSecurity.of(event);
    assertThat(batchEvent.getSecurityContext(), is(notNullValue()));


    // The holder returned by getSecurityContext is unwrapped with get and cast to reach the
    // authentication.
    Authentication actualAuth = ((SecurityContext) batchEvent.getSecurityContext().get()).getAuthentication();

    assertThat(actualAuth, is(notNullValue()));
    assertThat(actualAuth.getCredentials(), is("test123"));
    assertThat(actualAuth.getPrincipal(), is("test"));
  }

}

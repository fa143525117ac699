package com.garletia.mule.legacy;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.garletia.mule.tracking.config.EventTemplate;
import com.garletia.mule.tracking.event.EventMessageProcessor;
import com.garletia.mule.tracking.event.EventNotification;
import com.garletia.mule.tracking.event.EventNotificationListener;
import com.garletia.mule.tracking.event.TransactionMessageProcessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.mule.DefaultMuleContext;
import org.mule.api.MuleEvent;

/**
 * Business-event tracking from just behind the namespace handler's license check: the processors
 * a flow's transaction and custom-event elements build.
 */
public class TrackingTestCase
{
    private final DefaultMuleContext context = TestHost.context("tracked-app");
    private final List<EventNotification> fired = new ArrayList<>();
    private MuleEvent order;

    @Before
    public void listen()
    {
        context.getNotificationManager().addListener((EventNotificationListener<EventNotification>) fired::add);
        Map<String, Object> inbound = new HashMap<>();
        inbound.put("orderId", "A-17");
        inbound.put("customer", "acme");
        order = TestHost.event(context, "order", inbound);
    }

    @Test
    public void transactionProcessorFiresTheEvaluatedTransactionId() throws Exception
    {
        TransactionMessageProcessor processor = new TransactionMessageProcessor();
        processor.setMuleContext(context);
        processor.setId(" #[message.inboundProperties['orderId']] ");
        processor.initialise();

        assertSame(order, processor.process(order));
        assertEquals(1, fired.size());
        assertEquals("A-17", fired.get(0).getTransactionId());
        assertEquals("transaction-id", fired.get(0).getName());
        assertSame(order, fired.get(0).getSource());
    }

    @Test
    public void customEventCarriesMetaDataWithTheTemplateOverridingItsOwn() throws Exception
    {
        EventTemplate template = new EventTemplate();
        template.setMetaData(Collections.singletonMap("channel", "web"));
        context.getRegistry().registerObject("defaults", template);

        EventMessageProcessor processor = new EventMessageProcessor();
        processor.setMuleContext(context);
        processor.setEventName("order received");
        Map<String, String> metaData = new HashMap<>();
        metaData.put("customer", "#[message.inboundProperties['customer']]");
        metaData.put("channel", "phone");
        metaData.put("note", "as written");
        processor.setMetaData(metaData);
        processor.setInherits("defaults");
        processor.initialise();

        processor.process(order);
        EventNotification notification = fired.get(0);
        assertEquals("order received", notification.getName());
        assertEquals("acme", notification.getMetaDatas().get("customer"));
        assertEquals("web", notification.getMetaDatas().get("channel"));
        assertEquals("as written", notification.getMetaDatas().get("note"));
        assertEquals(EventNotification.CUSTOM_EVENT_EVENT_ACTION, notification.getAction());
    }
}

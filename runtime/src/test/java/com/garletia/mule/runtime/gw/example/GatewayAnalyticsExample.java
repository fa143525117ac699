package com.garletia.mule.runtime.gw.example;

import static com.garletia.mule.runtime.gw.analytics.AnalyticsFixture.APP;
import static com.garletia.mule.runtime.gw.analytics.AnalyticsFixture.request;
import static com.garletia.mule.runtime.gw.analytics.AnalyticsFixture.response;

import com.garletia.mule.gateway.events.collector.service.EventsCollectorProvider;
import com.garletia.mule.runtime.gw.analytics.AnalyticsEventHandlerManager;
import com.garletia.mule.runtime.gw.analytics.AnalyticsFixture;
import com.garletia.mule.runtime.gw.analytics.cache.AnalyticsEventCacheManager;
import com.garletia.mule.runtime.gw.analytics.cache.AnalyticsEventCaches;
import com.garletia.mule.runtime.gw.analytics.notification.AnalyticsConnectorMessageNotificationListener;
import com.garletia.mule.runtime.gw.analytics.notification.AnalyticsNotificationListenerSupplier;
import com.garletia.mule.runtime.gw.analytics.poller.AnalyticsEventsPoller;
import com.garletia.mule.runtime.gw.api.config.GatewayConfiguration;
import com.garletia.mule.runtime.gw.api.config.PlatformClientConfiguration;
import com.garletia.mule.runtime.gw.api.service.EventsCollectorService;
import com.garletia.mule.runtime.gw.backoff.configuration.BackoffConfiguration;
import com.garletia.mule.runtime.gw.backoff.session.PlatformBackoffBarrier;
import com.garletia.mule.runtime.gw.client.ApiPlatformClient;
import com.garletia.mule.runtime.gw.config.AnalyticsConfiguration;
import com.garletia.mule.runtime.gw.metrics.GatewayMetrics;
import com.garletia.mule.runtime.gw.metrics.event.Event;
import com.garletia.mule.runtime.gw.metrics.processor.QueueEventProcessor;
import com.garletia.mule.runtime.gw.metrics.sender.MetricsSenderRunnable;
import com.garletia.mule.runtime.gw.metrics.serialization.EventMapper;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;
import com.garletia.mule.runtime.gw.queue.SizeLimitedQueue;
import com.garletia.mule.runtime.gw.queue.SizeLimitedQueueFactory;

import apiplatform.standin.ApiPlatformStandIn;

import java.nio.file.Files;
import java.util.ArrayDeque;

import org.mockito.Mockito;
import org.mule.runtime.api.notification.ConnectorMessageNotification;
import org.mule.runtime.api.notification.NotificationListener;
import org.mule.runtime.api.notification.PolicyNotification;

/**
 * Does the host's part for the gateway's analytics and metrics: says what the api-gateway license check answers,
 * then, from just behind it, sends one HTTP request through tracked API 4242 of app "orders-app" (a rate-limiting
 * policy answers with the given status code), and posts what was queued to the API platform stand-in on 127.0.0.1:
 * the analytics event (to the violations queue when the policy rejected the request) and the API and policy
 * deployment metrics. With mode "service_mesh" the event goes out as the response's X-MULE-REPORT header instead.
 * <p>
 * Arguments: statusCode [classic|service_mesh]
 */
public class GatewayAnalyticsExample {

  public static void main(String[] args) throws Exception {
    GatewayLicenseCheck.print();

    int statusCode = args.length > 0 ? Integer.parseInt(args[0]) : 200;
    boolean serviceMesh = args.length > 1 && "service_mesh".equals(args[1]);
    try (ApiPlatformStandIn platform = new ApiPlatformStandIn(0)) {
      System.setProperty(PlatformClientConfiguration.BASE_URI, platform.baseUri());
      System.setProperty("anypoint.platform.analytics_base_uri", platform.baseUri());
      String folder = Files.createTempDirectory("analytics").toString();
      System.setProperty("anypoint.platform.analytics_cache_file", folder + "/events.db");
      System.setProperty("anypoint.platform.analytics_policy_violations_file", folder + "/violations.db");
      if (serviceMesh) {
        System.setProperty("anypoint.platform.analytics_mode", "service_mesh");
      }
      GatewayConfiguration configuration = new GatewayConfiguration();
      ApiPlatformClient client = new ApiPlatformClient(configuration.platformClient());
      EventsCollectorService collector = (EventsCollectorService) new EventsCollectorProvider().getServiceDefinition().getService();
      AnalyticsEventCacheManager caches = new AnalyticsEventCacheManager(new AnalyticsConfiguration());
      caches.initialise();

      // The app: its flow, API and the HTTP listener's notifications; a policy that answers with the status code.
      AnalyticsFixture app = new AnalyticsFixture();
      AnalyticsConnectorMessageNotificationListener listener = new AnalyticsConnectorMessageNotificationListener(
          new AnalyticsEventHandlerManager(app.apiService, caches, client, collector, serviceMesh).create(APP, app.locator));
      PolicyDefinition policy = Mockito.mock(PolicyDefinition.class);
      Mockito.when(policy.getId()).thenReturn("rate-limiting-1");
      Mockito.when(policy.getName()).thenReturn("Rate limiting");
      @SuppressWarnings("unchecked")
      NotificationListener<PolicyNotification> policyListener =
          new AnalyticsNotificationListenerSupplier(collector).supply(null, policy, null).get();

      listener.onNotification(new ConnectorMessageNotification(app.event(request("GET", "/orders", "User-Agent", "curl/8")),
                                                               app.source, ConnectorMessageNotification.MESSAGE_RECEIVED));
      policyListener.onNotification(new PolicyNotification(app.event(response(200)), app.source, PolicyNotification.AFTER_NEXT));
      policyListener.onNotification(new PolicyNotification(app.event(response(statusCode)), app.source, PolicyNotification.PROCESS_END));
      AnalyticsFixture.ResponseAttributes answer = response(statusCode);
      listener.onNotification(new ConnectorMessageNotification(app.event(answer), app.source,
                                                               ConnectorMessageNotification.MESSAGE_RESPONSE));
      System.out.println("Response headers: " + answer.headers.toListValuesMap());

      BackoffConfiguration backoff = new BackoffConfiguration.Builder(configuration).build();
      AnalyticsEventCaches cloud = caches.getCloudCaches().get();
      new AnalyticsEventsPoller(cloud.getRegularEventsCache(), () -> client, "/apigateway/ccs/v1/analytics/events", 100, backoff,
                                new PlatformBackoffBarrier()).run();
      new AnalyticsEventsPoller(cloud.getViolationsEventsCache(), () -> client, "/apigateway/ccs/v1/analytics/violations", 100,
                                backoff, new PlatformBackoffBarrier()).run();

      SizeLimitedQueue<Event> queue = new SizeLimitedQueueFactory().createConcurrentCircularQueue(new ArrayDeque<>(100), 100);
      GatewayMetrics metrics = new GatewayMetrics(new QueueEventProcessor(queue));
      metrics.apiDeployed(AnalyticsFixture.API_ID, APP, "default");
      metrics.policyDeployed(AnalyticsFixture.API_ID, "rate-limiting-1", "g:rate-limiting:1.0.0", true);
      new MetricsSenderRunnable(new EventMapper("runtime-1"), queue, client, backoff, new PlatformBackoffBarrier()).run();

      for (String path : new String[] {"/apigateway/ccs/v1/analytics/events", "/apigateway/ccs/v1/analytics/violations",
          "/apigateway/ccs/v1/metrics"}) {
        System.out.println("Platform got at " + path + ": " + platform.posts(path));
      }
      caches.dispose();
    }
  }
}

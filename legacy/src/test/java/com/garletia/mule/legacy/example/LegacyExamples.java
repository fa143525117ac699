package com.garletia.mule.legacy.example;

import com.garletia.mule.cache.ObjectStoreCachingStrategy;
import com.garletia.mule.cloudfoundry.CloudFoundrySupportProperties;
import com.garletia.mule.cloudfoundry.boot.CloudFoundryCoreExtension;
import com.garletia.mule.cluster.boot.ClusterCoreExtension;
import com.garletia.mule.cluster.hazelcast.HazelcastManager;
import com.garletia.mule.cluster.hazelcast.HazelcastObjectStore;
import com.garletia.mule.cluster.hazelcast.config.HazelcastPropertiesConfig;
import com.garletia.mule.cluster.hazelcast.serialization.ClusterDistributedObjectSerializer;
import com.garletia.mule.legacy.TestHost;
import com.garletia.mule.plugin.PluginCoreExtension;
import com.garletia.mule.throttling.MuleThrottlingManager;
import com.garletia.mule.throttling.ThrottlingPhase;
import com.garletia.mule.throttling.algorithm.api.FixedTimeFrameAlgorithmBuilder;
import com.garletia.mule.throttling.algorithm.api.Period;
import com.garletia.mule.throttling.policy.SimpleThrottlingPolicy;
import com.garletia.mule.tracking.config.NamespaceHandler;
import com.garletia.mule.tracking.event.EventNotification;
import com.garletia.mule.tracking.event.EventNotificationListener;
import com.garletia.mule.tracking.event.TransactionMessageProcessor;
import com.hazelcast.config.Config;
import com.hazelcast.core.Hazelcast;
import com.hazelcast.core.HazelcastInstance;

import java.io.Serializable;
import java.util.Collections;
import java.util.Properties;

import org.mule.DefaultMuleContext;
import org.mule.DefaultMuleEvent;
import org.mule.DefaultMuleMessage;
import org.mule.api.MuleEvent;
import org.mule.api.store.ListableObjectStore;
import org.mule.execution.MessageProcessContext;
import org.mule.execution.PhaseResultNotifier;
import org.mule.execution.ThrottlingPhaseTemplate;
import org.mule.util.store.InMemoryObjectStore;

/**
 * The README's examples of the legacy family: each does the host's part (an application context,
 * events from the arguments) and runs the project's classes, starting just behind the license
 * check, whose refusal it shows first where the path has one.
 */
public final class LegacyExamples
{
    public static void main(String[] args) throws Exception
    {
        // With no arguments the command is the empty string, which falls through to the usage
        // line.
        switch (args.length == 0 ? "" : args[0])
        {
            case "throttle":
                throttle(Integer.parseInt(args[1]), Integer.parseInt(args[2]));
                break;
            case "track":
                track(args[1]);
                break;
            case "cache":
                cache(args);
                break;
            case "cluster":
                cluster(args[1], args[2]);
                break;
            case "plugins":
                plugins(args[1]);
                break;
            case "objectstore":
                objectStore(args[1], args[2], args[3]);
                break;
            default:
                System.out.println("usage: throttle MESSAGES LIMIT | track ORDER_ID | cache PAYLOAD... | cluster KEY VALUE | plugins DIR | objectstore INSTANCE KEY VALUE");
        }
        // Ends the JVM even if an example leaves non-daemon threads running.
        System.exit(0);
    }

    /**
     * Runs the licensed step and reports refusal. Only RuntimeException is caught, since a
     * Runnable cannot throw a checked one.
     */
    private static void refusal(String what, Runnable licensed)
    {
        try
        {
            licensed.run();
            System.out.println(what + ": accepted");
        }
        catch (RuntimeException e)
        {
            System.out.println(what + ": refused without license (" + e.getClass().getSimpleName() + ")");
        }
    }

    private static void throttle(int messages, int limit) throws Exception
    {
        // The constructor reference is run as a Runnable; the handler is built and discarded.
        refusal("throttling namespace", com.garletia.mule.throttling.config.ThrottlingNamespaceHandler::new);
        DefaultMuleContext app = TestHost.context("throttled-app");
        MuleThrottlingManager manager = (MuleThrottlingManager) app.getRegistry().get(MuleThrottlingManager.OBJECT_THROTTLING_MANAGER);
        // LIMIT requests per hour. A run normally stays inside one frame, so with "throttle 5 3"
        // messages 1 to 3 are expected to be admitted and 4 to 5 rejected.
        SimpleThrottlingPolicy policy = new SimpleThrottlingPolicy(new FixedTimeFrameAlgorithmBuilder(app).setMaximumRequestsPerPeriod(limit)
                                                                       .setPeriod(Period.HOUR).setAlgorithmUniqueIdentifier("example").build(), app.getNotificationManager());
        // Every source and event gets the same policy, so all messages share one counter.
        manager.addThrottlingPolicyLookup((source, event) -> policy);
        ThrottlingPhase phase = new ThrottlingPhase();
        phase.setMuleContext(app);
        phase.start();
        for (int i = 1; i <= messages; i++)
        {
            final MuleEvent event = TestHost.event(app, "message " + i);
            final int number = i;
            phase.runPhase(new ThrottlingPhaseTemplate()
            {
                public MuleEvent getMuleEvent()
                {
                    return event;
                }

                // Left empty: the outcome is printed by the PhaseResultNotifier.
                public void discardMessageOnThrottlingExceeded()
                {
                }

                public void setThrottlingPolicyStatistics(long remaining, long maximum, long untilNext)
                {
                }
            }, new MessageProcessContext()
            {
                public org.mule.api.source.MessageSource getMessageSource()
                {
                    // A message source whose listener is ignored.
                    return listener -> { };
                }

                public boolean supportsAsynchronousProcessing()
                {
                    return false;
                }
            }, new PhaseResultNotifier()
            {
                public void phaseSuccessfully()
                {
                    System.out.println("message " + number + ": admitted");
                }

                public void phaseFailure(Exception reason)
                {
                    System.out.println("message " + number + ": failed " + reason);
                }

                public void phaseConsumedMessage()
                {
                    System.out.println("message " + number + ": rejected");
                }
            });
        }
        phase.stop();
        manager.stop();
    }

    private static void track(String orderId) throws Exception
    {
        refusal("tracking namespace", NamespaceHandler::new);
        DefaultMuleContext app = TestHost.context("tracked-app");
        app.getNotificationManager().addListener((EventNotificationListener<EventNotification>) n ->
            System.out.println("event '" + n.getName() + "' transaction id " + n.getTransactionId() + " meta-data " + n.getMetaDatas()));
        TransactionMessageProcessor processor = new TransactionMessageProcessor();
        processor.setMuleContext(app);
        // An expression evaluated per event. It reads the inbound property "orderId" that the
        // event below carries.
        processor.setId("#[message.inboundProperties['orderId']]");
        processor.initialise();
        processor.process(TestHost.event(app, "order", Collections.<String, Object>singletonMap("orderId", orderId)));
    }

    private static void cache(String[] payloads) throws Exception
    {
        DefaultMuleContext app = TestHost.context("cached-app");
        ObjectStoreCachingStrategy strategy = new ObjectStoreCachingStrategy();
        strategy.setStore(new InMemoryObjectStore<MuleEvent>());
        strategy.setLockFactory(app.getLockFactory());
        strategy.initialise();
        // Starts at 1 because payloads[0] is the command word "cache". A repeated payload should
        // come from the store without the processor line being printed.
        for (int i = 1; i < payloads.length; i++)
        {
            MuleEvent response = strategy.process(TestHost.event(app, payloads[i]), event -> {
                System.out.println("  (processor runs for '" + event.getMessage().getPayload() + "')");
                // The response is a new event with the payload upper-cased, built on the incoming
                // event.
                return new DefaultMuleEvent(new DefaultMuleMessage(String.valueOf(event.getMessage().getPayload()).toUpperCase(), app), event);
            });
            System.out.println(payloads[i] + " -> " + response.getMessage().getPayload());
        }
    }

    private static Properties clusterProperties(String nodeId)
    {
        Properties properties = new Properties();
        properties.setProperty("mule.clusterId", "example");
        properties.setProperty("mule.clusterNodeId", nodeId);
        properties.setProperty("mule.cluster.nodes", "127.0.0.1");
        properties.setProperty("mule.cluster.multicastenabled", "false");
        properties.setProperty("mule.cluster.networkinterfaces", "127.0.0.1");
        return properties;
    }

    private static void cluster(String key, String value) throws Exception
    {
        // These are JVM-wide system properties and are set before initialise. A refusal is caught
        // so the Hazelcast part still runs.
        System.getProperties().putAll(clusterProperties("1"));
        ClusterCoreExtension extension = new ClusterCoreExtension();
        try
        {
            extension.initialise();
            System.out.println("cluster core extension: started");
        }
        catch (org.mule.api.lifecycle.InitialisationException e)
        {
            System.out.println("cluster core extension: refused without clustering license (" + e.getMessage() + ")");
        }
        System.getProperties().putAll(clusterProperties("1"));
        HazelcastManager manager = HazelcastManager.create();
        manager.initialise();
        Config config = new HazelcastPropertiesConfig(clusterProperties("2")).createConfig(new Config());
        // Registers the cluster serializer on the second member's config, so both members use it.
        ClusterDistributedObjectSerializer.configureInto(config);
        HazelcastInstance second = Hazelcast.newHazelcastInstance(config);
        try
        {
            // Each store wraps a different member, so the read on "other" goes through the second
            // member.
            HazelcastObjectStore<String> first = new HazelcastObjectStore<>(manager.getHazelcastInstance());
            first.setMuleContext(TestHost.context("clustered-app"));
            HazelcastObjectStore<String> other = new HazelcastObjectStore<>(second);
            other.setMuleContext(TestHost.context("clustered-app"));
            first.store(key, value);
            System.out.println("members: " + second.getCluster().getMembers());
            System.out.println("stored on member 1, read on member 2: " + key + " = " + other.retrieve(key));
        }
        finally
        {
            // The second member is shut down first, then the manager that owns the first.
            second.getLifecycleService().shutdown();
            manager.dispose();
        }
    }

    private static void plugins(String folder) throws Exception
    {
        // The folder must be set before initialise.
        System.setProperty(PluginCoreExtension.PLUGINS_DIR_PROPERTY, folder);
        PluginCoreExtension extension = new PluginCoreExtension();
        extension.setPluginClassLoaderManager(new org.mule.module.launcher.DefaultPluginClassLoaderManager()
        {
            @Override
            public void addPluginClassLoader(ClassLoader classLoader)
            {
                System.out.println("exposed class loader of " + classLoader);
                // Calling super keeps the default behaviour after printing.
                super.addPluginClassLoader(classLoader);
            }
        });
        extension.initialise();
        extension.start();
        System.out.println("plugin events: " + GreeterPlugin.EVENTS);
        extension.stop();
        extension.dispose();
    }

    @SuppressWarnings("unchecked")
    private static void objectStore(String instance, String key, String value) throws Exception
    {
        // The instance name is set before the extension initialises.
        System.setProperty(CloudFoundrySupportProperties.OBJECTSTORE_INSTANCE_NAME, instance);
        CloudFoundryCoreExtension extension = new CloudFoundryCoreExtension();
        extension.initialise();
        DefaultMuleContext app = TestHost.context("cf-app");
        extension.onMuleContextCreated("cf-app", app);
        // Looked up only after the extension has seen the new context.
        ListableObjectStore<Serializable> store = (ListableObjectStore<Serializable>) app.getRegistry().get("_defaultUserObjectStore");
        System.out.println("default user object store: " + store.getClass().getSimpleName());
        store.open();
        store.store(key, value);
        Thread.sleep(200);
        System.out.println(key + " = " + store.retrieve(key));
        store.remove(key);
        store.close();
    }
}

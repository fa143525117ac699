package com.garletia.mule.legacy.example;

import com.garletia.module.policies.PoliciesCoreExtension;
import com.garletia.module.policies.PolicyDefinition;
import com.garletia.module.policies.config.PoliciesNamespaceHandler;
import com.garletia.mule.cluster.boot.ClusterCoreExtension;
import com.garletia.mule.legacy.TestHost;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.mule.DefaultMuleContext;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.lifecycle.InitialisationException;
import org.mule.api.processor.MessageProcessor;
import org.mule.construct.Flow;
import org.mule.module.launcher.DefaultPluginClassLoaderManager;
import org.mule.module.launcher.DeploymentListener;
import org.mule.module.launcher.DeploymentService;
import org.mule.module.launcher.application.Application;
import org.objenesis.ObjenesisStd;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.BeanDefinitionHolder;
import org.springframework.beans.factory.xml.NamespaceHandler;
import org.springframework.beans.factory.xml.NamespaceHandlerSupport;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Policies v3: the host's part around PoliciesCoreExtension. An application "orders-app" with a
 * flow "orders" is deployed; the extension loads the policies of $mule.home/policies, stores them
 * and applies them to the application's flows; deleting a policy file removes the policy.
 *
 * There is no license here: the extension refuses to load and the policy namespace handler refuses
 * to be made, so a policy cannot be read. The example (and PoliciesTestCase) then goes on from just
 * behind both checks: the extension as its initialise leaves it once the check passed, and the
 * namespace handler as its constructor leaves it (resolved for the policy namespace through the
 * thread's class loader).
 */
public final class PoliciesExample
{
    public static final String APP = "orders-app";

    private PoliciesExample()
    {
    }

    public static void main(String[] args) throws Exception
    {
        File muleHome = new File(args[0]);
        System.setProperty("mule.home", muleHome.getAbsolutePath());
        File policy = copySamplePolicy(muleHome);
        OrdersApp app = new OrdersApp();

        PoliciesCoreExtension refused = extension(app);
        refused.initialise();
        System.out.println("extension loaded: " + (refused.getPoliciesStore() != null));
        try
        {
            new PoliciesNamespaceHandler();
        }
        catch (RuntimeException e)
        {
            System.out.println("policy namespace handler refused: " + e.getMessage());
        }
        PolicyDefinition definition = new PolicyDefinition(policy);
        definition.parse();
        System.out.println("policy " + definition.getName() + " valid: " + definition.isValid());

        ClassLoader original = Thread.currentThread().getContextClassLoader();
        Thread.currentThread().setContextClassLoader(behindLicenseCheck(original));
        LoadedPoliciesCoreExtension extension = extension(app);
        try
        {
            extension.loadBehindLicenseCheck();
            extension.start();
            extension.onMuleContextConfigured(APP, app.getMuleContext());
            extension.onDeploymentSuccess(APP);
            System.out.println("stored: " + extension.getPoliciesStore().load());
            System.out.println("applied to " + APP + ": " + extension.getPoliciesManager().getAppliedPolicies(APP));
            for (int i = 1; i < args.length; i++)
            {
                System.out.println(args[i] + " -> " + app.send(args[i]));
            }
            Files.delete(policy.toPath());
            waitUntilPolicyRuns(app, false);
            System.out.println("policy file deleted; applied to " + APP + ": " + extension.getPoliciesManager().getAppliedPolicies(APP));
            for (int i = 1; i < args.length; i++)
            {
                System.out.println(args[i] + " -> " + app.send(args[i]));
            }
        }
        finally
        {
            extension.stop();
            extension.dispose();
            Thread.currentThread().setContextClassLoader(original);
        }
    }

    /**
     * Puts the sample policy (stamp.xml) into $mule.home/policies.
     */
    public static File copySamplePolicy(File muleHome) throws IOException
    {
        File policies = new File(muleHome, "policies");
        policies.mkdirs();
        File policy = new File(policies, "stamp.xml");
        try (InputStream in = PoliciesExample.class.getResourceAsStream("/policies/stamp.xml"))
        {
            Files.copy(in, policy.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        return policy;
    }

    /**
     * Waits until the application's flow runs (or no longer runs) a policy: policies are applied and
     * removed on the store's threads, the flow is updated last.
     */
    public static void waitUntilPolicyRuns(OrdersApp app, boolean runs) throws Exception
    {
        long deadline = System.currentTimeMillis() + 10000;
        while (String.valueOf(app.send("probe")).contains("[policy") != runs && System.currentTimeMillis() < deadline)
        {
            Thread.sleep(50);
        }
    }

    /**
     * The extension as the container makes it: given the deployment service, the cluster
     * extension (not clustered here) and the plugins' class loaders.
     */
    public static LoadedPoliciesCoreExtension extension(OrdersApp app)
    {
        LoadedPoliciesCoreExtension extension = new LoadedPoliciesCoreExtension();
        extension.setDeploymentService(new Host(app));
        extension.setClusterCoreExtension(new ClusterCoreExtension());
        extension.setPluginClassLoaderManager(new DefaultPluginClassLoaderManager());
        return extension;
    }

    /**
     * The extension from just behind its license check: what initialise does once the check passed.
     */
    public static class LoadedPoliciesCoreExtension extends PoliciesCoreExtension
    {
        public void loadBehindLicenseCheck() throws InitialisationException
        {
            initialiseCoreExtension();
            extensionLoaded = true;
        }
    }

    /**
     * A class loader that resolves the policy namespace to the handler from just behind its license
     * check (the mapping read last wins).
     */
    public static ClassLoader behindLicenseCheck(ClassLoader parent)
    {
        return new ClassLoader(parent)
        {
            @Override
            public java.util.Enumeration<URL> getResources(String name) throws IOException
            {
                List<URL> resources = Collections.list(super.getResources(name));
                if ("META-INF/spring.handlers".equals(name))
                {
                    resources.add(PoliciesExample.class.getResource("/policies/behind-license-check.handlers"));
                }
                return Collections.enumeration(resources);
            }
        };
    }

    /**
     * The policy namespace handler as its constructor leaves it once the license check passed: made
     * without running the constructor, with the empty parser tables the constructor would give it.
     */
    public static class HandlerBehindLicenseCheck implements NamespaceHandler
    {
        private final PoliciesNamespaceHandler handler = new ObjenesisStd().newInstance(PoliciesNamespaceHandler.class);

        public HandlerBehindLicenseCheck() throws ReflectiveOperationException
        {
            for (String table : new String[] {"parsers", "decorators", "attributeDecorators"})
            {
                Field field = NamespaceHandlerSupport.class.getDeclaredField(table);
                field.setAccessible(true);
                field.set(handler, new HashMap<Object, Object>());
            }
        }

        @Override
        public void init()
        {
            handler.init();
        }

        @Override
        public BeanDefinition parse(Element element, ParserContext parserContext)
        {
            return handler.parse(element, parserContext);
        }

        @Override
        public BeanDefinitionHolder decorate(Node source, BeanDefinitionHolder definition, ParserContext parserContext)
        {
            return handler.decorate(source, definition, parserContext);
        }
    }

    /**
     * The deployment service: one application.
     */
    static class Host implements DeploymentService
    {
        private final Application app;
        private final List<DeploymentListener> listeners = new CopyOnWriteArrayList<DeploymentListener>();

        Host(Application app)
        {
            this.app = app;
        }

        public List<Application> getApplications()
        {
            return Collections.singletonList(app);
        }

        public Application findApplication(String appName)
        {
            return app.getArtifactName().equals(appName) ? app : null;
        }

        public void addDeploymentListener(DeploymentListener listener)
        {
            listeners.add(listener);
        }

        public void removeDeploymentListener(DeploymentListener listener)
        {
            listeners.remove(listener);
        }
    }

    /**
     * The application "orders-app": its context and its flow "orders", which answers
     * "accepted: <order>".
     */
    public static class OrdersApp implements Application
    {
        private final DefaultMuleContext context = TestHost.context(APP);
        private final Flow flow = new Flow("orders", context);

        public OrdersApp()
        {
            flow.getMessageProcessors().add(event ->
            {
                event.getMessage().setPayload("accepted: " + event.getMessage().getPayload());
                return event;
            });
            try
            {
                context.getRegistry().registerObject("orders", flow);
            }
            catch (MuleException e)
            {
                throw new IllegalStateException(e);
            }
        }

        public String getArtifactName()
        {
            return APP;
        }

        public MuleContext getMuleContext()
        {
            return context;
        }

        public Object send(String order) throws MuleException
        {
            return flow.process(TestHost.event(context, order)).getMessage().getPayload();
        }
    }

    /**
     * The sample policy's processor: stamps the order with the policy running (the invocation
     * properties the policy tracker sets).
     */
    public static class StampProcessor implements MessageProcessor
    {
        public MuleEvent process(MuleEvent event)
        {
            event.getMessage().setPayload(event.getMessage().getPayload() + " [policy " + event.getMessage().getInvocationProperty("_policyName")
                                          + " #" + event.getMessage().getInvocationProperty("_policyId") + "]");
            return event;
        }
    }
}

/*
 * Backs a single policy with a Spring-based Mule registry: it keeps the current PolicyDefinition
 * and copies that definition's data collections into a MapDB database, both at construction and on
 * each updatePolicyDefinition. The before, after and exception getters find the policy element
 * bean by its fixed name. They then map that element's processor ids to processors through the
 * Mule context's registry. Flows come from the local pointcuts and are cached after the first
 * call. Stage orders fall back from the CORS rule to the element's order, then the policy's order,
 * then NO_ORDER. Disposing the registry closes the database.
 */
package com.garletia.module.policies.config.spring;

import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;
import com.garletia.module.policies.AbstractPolicyElement;
import com.garletia.module.policies.After;
import com.garletia.module.policies.AfterException;
import com.garletia.module.policies.Before;
import com.garletia.module.policies.BeforeException;
import com.garletia.module.policies.PolicyDefinition;
import com.garletia.module.policies.lifecyle.PolicyRegistryLifecycleManager;
import com.garletia.module.policies.pointcut.DefaultPointcut;
import com.garletia.module.policies.pointcut.Pointcut;
import com.garletia.module.policies.raml.SecurityScheme;
import com.garletia.module.policies.raml.Trait;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.mapdb.DB;
import org.mapdb.HTreeMap;
import org.mule.api.MuleContext;
import org.mule.api.MuleRuntimeException;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.security.SecurityFilter;
import org.mule.config.i18n.MessageFactory;
import org.mule.config.spring.SpringRegistry;
import org.mule.construct.Flow;
import org.mule.lifecycle.RegistryLifecycleManager;
import org.mule.processor.SecurityFilterMessageProcessor;
import org.mule.util.StringUtils;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ConfigurableApplicationContext;

public class DefaultPolicyRegistry extends SpringRegistry implements PolicyRegistry
{
    /**
     * Bean names of the policy elements; each getter below selects the element registered under
     * exactly one of these names.
     */
    public static final String AFTER = "after";
    public static final String BEFORE = "before";
    public static final String AFTER_EXCEPTION = "after-exception";
    public static final String BEFORE_EXCEPTION = "before-exception";
    public static final String DATA = "data";
    /**
     * Returned by getElementOrder when neither the element nor the policy has an order; it differs
     * from the -1 used for CORS.
     */
    public static final Integer NO_ORDER = -2;

    private static final Integer CORS_POLICY_ORDER = -1;
    private static final String CORS_POLICY_NAME = "CORS";
    /**
     * The getters return this same instance whenever an element or its id list is absent.
     */
    private static final List<MessageProcessor> EMPTY_LIST = new ArrayList<MessageProcessor>();
    private static final Logger logger = Logger.getLogger(DefaultPolicyRegistry.class);

    private PolicyDefinition policyDefinition;
    private final DB database;
    /**
     * volatile so that the unlocked first check in getFlows sees a fully built set once another
     * thread has published it.
     */
    private volatile Set<Flow> cachedFlows;

    public DefaultPolicyRegistry(PolicyDefinition policyDefinition, ApplicationContext applicationContext, MuleContext muleContext, DB database) {
        // The policy's name is used as the registry id.
        super(policyDefinition.getName(), applicationContext, muleContext);
        this.policyDefinition = policyDefinition;
        this.database = database;
        // Runs after both fields are set, because updateDatabase reads them; if the definition
        // carries data, the database must be non-null.
        updateDatabase();
    }

    @Override
    protected RegistryLifecycleManager createLifecycleManager()
    {
        return new PolicyRegistryLifecycleManager(getRegistryId(), this, muleContext);
    }

    @Override
    public String getName()
    {
        return policyDefinition.getName();
    }

    @Override
    public Integer getId()
    {
        return policyDefinition.getId();
    }

    @Override
    public Integer getOrder()
    {
        return policyDefinition.getOrder();
    }

    @Override
    public String getPolicyName()
    {
        return policyDefinition.getPolicyName();
    }

    @Override
    public PolicyDefinition getPolicyDefinition()
    {
        return policyDefinition;
    }

    private Collection<DefaultPointcut> getPointcuts()
    {
        // Only this registry's own beans are searched, not ancestor registries.
        return lookupLocalObjects(DefaultPointcut.class);
    }

    @Override
    public Set<Flow> getFlows()
    {
        // Double-checked locking: the fast path avoids the lock, and the second check inside the
        // lock stops two threads from both building the set. The cache is filled once and is not
        // reset by updatePolicyDefinition.
        if (cachedFlows != null)
        {
            return cachedFlows;
        }
        synchronized (this)
        {
            if (cachedFlows != null)
            {
                return cachedFlows;
            }
            final Set<Flow> flows = new HashSet<>();
            for (final Pointcut pointcut : getPointcuts())
            {
                flows.addAll(pointcut.getFlows(muleContext));
            }
            cachedFlows = flows;
            return cachedFlows;
        }
    }

    @Override
    public Flow getFlowWithSource()
    {
        // Returns the first non-null flow in the pointcut collection's iteration order, or null
        // when no pointcut yields one.
        for (final Pointcut pointcut : getPointcuts())
        {
            final Flow flow = pointcut.getFlowWithSource(muleContext);
            if (flow != null)
            {
                return flow;
            }
        }
        return null;
    }

    @Override
    public Set<Trait> getTraits()
    {
        // Copied into a HashSet, so traits that are equal by equals and hashCode collapse into one
        // entry.
        return new HashSet<Trait>(lookupLocalObjects(Trait.class));
    }

    @Override
    public Set<SecurityScheme> getSecuritySchemes()
    {
        return new HashSet<SecurityScheme>(lookupLocalObjects(SecurityScheme.class));
    }

    @Override
    public List<MessageProcessor> getBefore()
    {
        // The lookup returns a map from bean name to bean, and only the bean named exactly
        // "before" is used.
        final Before before = internalLookupByTypeWithoutAncestors(Before.class, true, true).get(BEFORE);
        if (before == null || before.getMessageProcessorList() == null)
        {
            return EMPTY_LIST;
        }
        return toMessageProcessors(before.getMessageProcessorList());
    }

    @Override
    public Integer getBeforeOrder()
    {
        // The element may be null here; getElementOrder then falls back to the policy's order.
        final AbstractPolicyElement before = lookupObject(BEFORE);
        return getElementOrder(before);

    }

    @Override
    public List<MessageProcessor> getAfter()
    {
        final After after = internalLookupByTypeWithoutAncestors(After.class, true, true).get(AFTER);
        if (after == null || after.getMessageProcessorList() == null)
        {
            return EMPTY_LIST;
        }
        return toMessageProcessors(after.getMessageProcessorList());
    }

    @Override
    public Integer getAfterOrder()
    {
        final AbstractPolicyElement after = lookupObject(AFTER);
        return getElementOrder(after);
    }

    @Override
    public List<MessageProcessor> getExceptionBefore()
    {
        // Unlike getBefore, a null id list is not checked here; toMessageProcessors then returns a
        // new empty list rather than EMPTY_LIST.
        final BeforeException beforeException = internalLookupByTypeWithoutAncestors(BeforeException.class, true, true).get(BEFORE_EXCEPTION);
        if (beforeException == null)
        {
            return EMPTY_LIST;
        }
        return toMessageProcessors(beforeException.getMessageProcessorList());
    }

    @Override
    public List<MessageProcessor> getExceptionAfter()
    {
        final AfterException afterException = internalLookupByTypeWithoutAncestors(AfterException.class, true, true).get(AFTER_EXCEPTION);
        if (afterException == null)
        {
            return EMPTY_LIST;
        }
        return toMessageProcessors(afterException.getMessageProcessorList());
    }

    /**
     * Keeps the ids' order and skips ids that resolve to nothing, logging a warning for each. For
     * example, ids [a, b, c] with b missing give [pa, pc].
     */
    private List<MessageProcessor> toMessageProcessors(List<String> ids)
    {
        List<MessageProcessor> messageProcessors = new ArrayList<MessageProcessor>();
        if (ids != null)
        {
            for (String id : ids)
            {
                final MessageProcessor messageProcessor = lookupMessageProcessorById(id);
                if (messageProcessor != null)
                {
                    messageProcessors.add(messageProcessor);
                }
                else
                {
                    logger.warn("Couldn't find message processor with id: " + id + " in the registry.");
                }
            }
        }
        return messageProcessors;
    }

    /**
     * Precedence, traced: policy name CORS gives -1 whatever the element says; otherwise an
     * element order of 5 gives 5; no element order with a policy order of 3 gives 3; neither gives
     * -2.
     */
    private Integer getElementOrder(AbstractPolicyElement element)
    {
        if (CORS_POLICY_NAME.equals(policyDefinition.getPolicyName()))
        {
            return CORS_POLICY_ORDER;
        }
        else if (element != null && element.getOrder() != null)
        {
            return element.getOrder();
        }
        else if (getOrder() != null)
        {
            return getOrder();
        }
        else
        {
            return NO_ORDER;
        }
    }

    private MessageProcessor lookupMessageProcessorById(String id)
    {
        // Looks up the id in the Mule context's registry, not in this registry. A SecurityFilter
        // is wrapped so it can run as a processor. Any other non-null object must be a
        // MessageProcessor, or the cast throws ClassCastException. A null passes through as null.
        final Object obj = muleContext.getRegistry().lookupObject(id, false);
        if (obj instanceof SecurityFilter)
        {
            return new SecurityFilterMessageProcessor((SecurityFilter) obj);
        }
        else
        {
            return (MessageProcessor) obj;
        }
    }

    @Override
    public void doDispose()
    {
        // The parent's disposal runs first, and the database is closed only afterwards.
        super.doDispose();
        if (database != null)
        {
            database.close();
        }
    }

    @SuppressWarnings("unchecked")
    private void updateDatabase()
    {
        final long startTime = System.currentTimeMillis();
        // Maps each collection name to that collection's entries; a null map skips syncing
        // entirely.
        final Map<String, Map> collections = policyDefinition.getData();
        if (collections != null)
        {
          for (String collectionName : collections.keySet()) {
            final Map<String, Object> policyCollection = collections.get(collectionName);
            final boolean dbCollectionExists = database.exists(collectionName);
            // Skips a collection only when the policy side is empty and the database has no such
            // collection or an empty one. This avoids creating empty database collections. An
            // empty policy collection against a database holding {k: v} still proceeds and removes
            // k.
            if (policyCollection.isEmpty() && (!dbCollectionExists || (dbCollectionExists && ((Map) database.get(collectionName)).isEmpty())))
            {
              continue;
            }

            // makeOrGet reuses an existing collection of that name or creates it.
            final HTreeMap<String, Object> dbCollection = database.createHashMap(collectionName).<String, Object>makeOrGet();
            // Policy is the left side and database the right. Keys only on the right are removed,
            // keys only on the left are added, and differing values take the policy's value. For
            // example, policy {a:1, b:2} against database {b:3, c:4} removes c, adds a and sets b
            // to 2.
            final MapDifference<String, Object> difference = Maps.difference(policyCollection, dbCollection);
            for (String objectKey : difference.entriesOnlyOnRight().keySet())
            {
              dbCollection.remove(objectKey);
            }
            dbCollection.putAll(difference.entriesOnlyOnLeft());
            for (String objectKey : difference.entriesDiffering().keySet())
            {
              dbCollection.put(objectKey, policyCollection.get(objectKey));
            }
            if (logger.isDebugEnabled())
                logger.debug("Collection " + collectionName + " for policy " + policyDefinition.getName() + " updated (added:" + difference.entriesOnlyOnLeft().size() + " removed:" + difference.entriesOnlyOnRight().size() + " updated:" + difference.entriesDiffering().size() + ")");
          }

          if (logger.isDebugEnabled())
              logger.debug(Integer.toString(collections.size()) + " collections updated for policy " + policyDefinition.getName());
        }
        // Despite its name, this holds the elapsed milliseconds.
        final long endTime = System.currentTimeMillis() - startTime;
        logger.debug("Database for policy " + policyDefinition.getName() + " updated (took " + endTime + "ms)");
    }

    @Override
    public void updatePolicyDefinition(PolicyDefinition policyDefinition)
    {
        // The definition is replaced before the sync, so updateDatabase reads the new definition's
        // data.
        this.policyDefinition = policyDefinition;
        updateDatabase();
    }

    @Override
    public <T> Collection<T> lookupObjects(Class< T > type)
    {
        // Limited to local objects, so callers of lookupObjects never see beans from ancestor
        // registries.
        return super.lookupLocalObjects(type);
    }

    public <T> Map<String, T> lookupByType(Class<T> type) {
        return internalLookupByTypeWithoutAncestors(type, true, true);
    }

   /**
    * Blank keys log a warning with a stack trace and return null. The key springApplicationContext
    * returns the context itself. Otherwise the bean is taken from this context, or else from its
    * direct parent only. For non-singleton beans, when applyLifecycle is set, completed lifecycle
    * phases are applied, and any failure becomes a MuleRuntimeException.
    */
   public Object lookupObject(String key, boolean applyLifecycle)
     {
       if (StringUtils.isBlank(key)) {
           logger.warn(MessageFactory.createStaticMessage("Detected a lookup attempt with an empty or null key").getMessage(), new Throwable().fillInStackTrace());
           return null;
       }

       if (key.equals("springApplicationContext") && (applicationContext != null)) {
           return applicationContext;
       }

       Object object = null;
       ApplicationContext localContext = null;

       if ((applicationContext != null) && (applicationContext.containsBean(key)))
       {
           object = applicationContext.getBean(key);
           localContext = applicationContext;
       }
       else if ((applicationContext != null) && (applicationContext.getParent() != null) && (applicationContext.getParent().containsBean(key)))
       {
           object = applicationContext.getParent().getBean(key);
           localContext = applicationContext.getParent();
       }

       if (object == null) {
           logger.debug("No bean defined with name: " + key);
       }

       // localContext is set only when the bean was found, and isSingleton is asked of the context
       // that actually held it.
       if ((localContext != null) && (applyLifecycle) && (!localContext.isSingleton(key)))
       {
         try
         {
           this.getLifecycleManager().applyCompletedPhases(object);
         }
         catch (Exception e)
         {
           throw new MuleRuntimeException(MessageFactory.createStaticMessage("Could not apply lifecycle into prototype object " + key), e);
         }
       }

       return object;
     }

    @Override
    public <T> T inject(T object)
    {
        // Wires against this context and then its parent. Both must exist and be
        // ConfigurableApplicationContext, or this throws. The object is initialized once per
        // context.
        autowireBean((ConfigurableApplicationContext) applicationContext, object);
        autowireBean((ConfigurableApplicationContext) applicationContext.getParent(), object);
        return object;
    }

    private <T> void autowireBean(ConfigurableApplicationContext applicationContext, T object)
    {
        final ConfigurableListableBeanFactory beanFactory = applicationContext.getBeanFactory();
        beanFactory.autowireBean(object);
        // Initialization follows autowiring, so init callbacks and post processors see the
        // injected fields.
        beanFactory.initializeBean(object, "");
    }

    @Override
    public boolean isReadOnly()
    {
        // Always reports the registry as read-only.
        return true;
    }
}

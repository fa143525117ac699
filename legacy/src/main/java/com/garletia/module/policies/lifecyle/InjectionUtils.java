/*
 * Rewrites Mule flow pipelines and APIkit RAML to match the applied policies. updateFlow groups
 * each applied policy's before and after processors by order, puts a tracker marking that policy's
 * id ahead of each group, and injects the results with a final clearing tracker through the flow's
 * dynamic pipeline; exception processors go into a wrapping exception listener. blockFlow and
 * unblockFlow inject or reset a processor that throws "Service Unavailable" and record the
 * pipeline id in a static blocked set, which updateFlow also clears. updateRaml maps flows,
 * including those reached through APIkit routers and proxies, to their policies and injects traits
 * and security schemes into each configuration's RAML. Pipeline changes synchronize on the Flow
 * object.
 */
package com.garletia.module.policies.lifecyle;

import com.google.common.collect.Lists;
import com.google.common.collect.Sets;
import com.garletia.gateway.apikit.raml.APIKitConfiguration;
import com.garletia.gateway.apikit.raml.RamlProxy;
import com.garletia.module.policies.config.spring.DefaultPolicyRegistry;
import com.garletia.module.policies.config.spring.PolicyRegistry;
import com.garletia.module.policies.es.BeforeAfterExtensionExceptionListener;
import com.garletia.module.policies.manager.MuleContextPoliciesHelper;
import com.garletia.module.policies.manager.PipelineIdManager;
import com.garletia.module.policies.processors.PolicyTrackerMessageProcessor;
import com.garletia.module.policies.raml.SecurityScheme;
import com.garletia.module.policies.raml.Trait;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArraySet;

import org.apache.log4j.Logger;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.construct.FlowConstructAware;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.Lifecycle;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.processor.MessageProcessorChain;
import org.mule.config.i18n.MessageFactory;
import org.mule.construct.Flow;
import org.mule.module.apikit.AbstractConfiguration;
import org.mule.module.apikit.FlowResolver;
import org.mule.module.apikit.Proxy;
import org.mule.module.apikit.Router;
import org.mule.module.apikit.injector.RamlUpdater;
import org.mule.processor.chain.DefaultMessageProcessorChainBuilder;

/**
 * Utility class responsible for updating flows and RAML definitions when policies are applied (Injections).
 */
public class InjectionUtils {

	private static final Logger LOGGER = Logger.getLogger(InjectionUtils.class);

	/**
	 * Pipeline ids of currently blocked flows, shared by every flow handled by this class;
	 * unblockFlow uses it to skip flows that were never blocked.
	 */
	private static final Set<String> blockedFlows = new CopyOnWriteArraySet<>();

	/**
	 * Returns true when the registry lists at least one flow. Each flow is rebuilt with every
	 * policy applied to it, not only this registry's, and a MuleException from one flow stops the
	 * remaining flows.
	 */
	public static boolean updateFlowsForRegistry(MuleContext muleContext,
			PolicyRegistry registry) throws MuleException {
		Set<Flow> flows = registry.getFlows();
		if (!flows.isEmpty()) {
			for (Flow flow : flows) {
				updateFlow(muleContext, flow);
			}
		}

		return !flows.isEmpty();
	}

	/**
	 * Remove the service unavailable processor from the flow pipeline.
	 */
	public static void unblockFlow(final Flow flow) {
		// Locking on the flow keeps blockFlow, unblockFlow and updateFlow from interleaving
		// rewrites of the same pipeline.
		synchronized (flow) {
			try {
				final String pipelineId = PipelineIdManager.getInstance()
						.getPipelineId(flow);
				if (!blockedFlows.contains(pipelineId)) {
					return;
				}
				LOGGER.debug("Removing service unavailable processor from flow "
						+ flow.getName());
				// Only flows recorded as blocked are reset; if reset throws, the id stays in
				// blockedFlows, so a later call tries again.
				flow.dynamicPipeline(pipelineId).reset();
				blockedFlows.remove(pipelineId);
			} catch (MuleException e) {
				LOGGER.error(
						"Failed to remove service unavailable processor from flow "
								+ flow, e);
			}
		}
	}

	/**
	 * Inject a service unavailable processor on the flow pipeline. Adds the flow to the blocked flows registry.
	 */
	public static void blockFlow(final Flow flow) {
		synchronized (flow) {
			try {
				final String pipelineId = PipelineIdManager.getInstance()
						.getPipelineId(flow);
				LOGGER.debug("Injecting service unavailable processor to flow "
						+ flow.getName());
				// The empty braces create an anonymous MuleException subclass, so every event
				// reaching the pipeline fails with a "Service Unavailable" message.
				flow.dynamicPipeline(pipelineId).injectBefore(
						new MessageProcessor() {
							public MuleEvent process(MuleEvent event)
									throws MuleException {
								throw new MuleException(
										MessageFactory.createStaticMessage("Service Unavailable")) {
								};
							}
						}).resetAndUpdate();
				// Recorded only after the injection succeeded, so a failed injection leaves the
				// flow counted as not blocked.
				blockedFlows.add(pipelineId);
			} catch (MuleException e) {
				LOGGER.error(
						"Failed to inject service unavailable processor to flow "
								+ flow, e);
			}
		}
	}

	public static void updateFlow(MuleContext muleContext, Flow flow)
			throws MuleException {

		synchronized (flow) {

			Set<PolicyRegistry> appliedPolicies = MuleContextPoliciesHelper
					.getFlowAppliedPolicies(muleContext, flow);

			// TreeMap keeps the orders sorted ascending, which convertToList relies on to emit
			// lower orders first.
			SortedMap<Integer, List<MessageProcessor>> before = new TreeMap<>();
			SortedMap<Integer, List<MessageProcessor>> after = new TreeMap<>();

			List<MessageProcessor> beforeException = new ArrayList<>();
			List<MessageProcessor> afterException = new ArrayList<>();

			for (PolicyRegistry appliedPolicy : appliedPolicies) {

				// A policy without an id is still injected; its tracker is simply built with a
				// null id.
				if (appliedPolicy.getId() == null) {
					LOGGER.info("Policy " + appliedPolicy.getName()
							+ " does not contain id, no policy violations will be sent for it.");
				}

				// The same marker instance goes ahead of this policy's before group and its after
				// group, so processors run with this policy's id marked.
				MessageProcessor markPolicyId = PolicyTrackerMessageProcessor
						.build(appliedPolicy.getId(),
								appliedPolicy.getPolicyName());
				putOrUpdate(before, appliedPolicy.getBeforeOrder(),
						appliedPolicy.getBefore(), markPolicyId);
				putOrUpdate(after, appliedPolicy.getAfterOrder(),
						appliedPolicy.getAfter(), markPolicyId);
				// Exception processors ignore the order values and are concatenated in the
				// iteration order of the applied policy set.
				beforeException.addAll(appliedPolicy.getExceptionBefore());
				afterException.addAll(appliedPolicy.getExceptionAfter());
			}

			MessageProcessor clearPolicyId = PolicyTrackerMessageProcessor
					.build(null, null);

			final String pipelineId = PipelineIdManager.getInstance()
					.getPipelineId(flow);

			// The flow's exception listener is wrapped when some policy adds exception processors,
			// and wrapped again when it already was, so removed policies' processors are dropped.
			if (!beforeException.isEmpty() || !afterException.isEmpty()
					|| flow.getExceptionListener() instanceof BeforeAfterExtensionExceptionListener) {
				// When no exception processors remain but the flow was already wrapped, a new
				// wrapper with neither a before nor an after chain is installed.
				BeforeAfterExtensionExceptionListener extensionAwareExceptionListener = new BeforeAfterExtensionExceptionListener(
						flow.getExceptionListener());
				if (!beforeException.isEmpty()) {
					MessageProcessorChain beforeChain = buildChain(flow,
							beforeException);
					extensionAwareExceptionListener.setBefore(beforeChain);
				}

				if (!afterException.isEmpty()) {
					MessageProcessorChain afterChain = buildChain(flow,
							afterException);
					extensionAwareExceptionListener.setAfter(afterChain);
				}
				flow.setExceptionListener(extensionAwareExceptionListener);
			}

			// Both injected lists end with the clearing tracker, so the policy id marked by the
			// last group is cleared before the flow's own processors run and again at the end of
			// the after list.
			flow.dynamicPipeline(pipelineId)
					.injectBefore(convertToList(before, clearPolicyId))
					.injectAfter(convertToList(after, clearPolicyId))
					.resetAndUpdate();

            // Dropping the id here means a later unblockFlow for this flow returns without
            // resetting the pipeline.
            blockedFlows.remove(pipelineId);
        }
	}

	/**
	 * Builds the chain, then gives it the flow's context and the flow where the chain accepts
	 * them, and initialises and starts it so it is ready when the exception listener runs it; used
	 * for both the before and after exception lists despite its parameter name.
	 */
	protected static MessageProcessorChain buildChain(Flow flow,
													  List<MessageProcessor> afterException) throws MuleException {
		DefaultMessageProcessorChainBuilder afterChainBuilder = new DefaultMessageProcessorChainBuilder();
		afterChainBuilder.chain(afterException);
		MessageProcessorChain afterChain = afterChainBuilder.build();
		if (afterChain instanceof MuleContextAware) {
			((MuleContextAware) afterChain).setMuleContext(flow
					.getMuleContext());
		}

		if (afterChain instanceof FlowConstructAware) {
			((FlowConstructAware) afterChain).setFlowConstruct(flow);
		}

		if (afterChain instanceof Lifecycle) {
			((Lifecycle) afterChain).initialise();
			((Lifecycle) afterChain).start();
		}

		return afterChain;
	}

	/**
	 * Several policies can share one order; for A at order 1 with [a1] and then B at order 1 with
	 * [b1], the entry becomes 1 → [markA, a1, markB, b1].
	 */
	private static void putOrUpdate(
			SortedMap<Integer, List<MessageProcessor>> policyPipeline,
			Integer order, List<MessageProcessor> messageProcessors,
			MessageProcessor markPolicyId) {
		List<MessageProcessor> appliedMessageProcessors;
		if (policyPipeline.containsKey(order))
			appliedMessageProcessors = policyPipeline.get(order);
		else
			appliedMessageProcessors = Lists.newArrayList();

		appliedMessageProcessors.add(markPolicyId);
		appliedMessageProcessors.addAll(messageProcessors);

		policyPipeline.put(order, appliedMessageProcessors);
	}

	/**
	 * Entries with the NO_ORDER key are moved after all other orders wherever that key would sort;
	 * {1:[x], NO_ORDER:[y], 5:[z]} yields [x, z, y, clear].
	 */
	private static List<MessageProcessor> convertToList(
			SortedMap<Integer, List<MessageProcessor>> policyPipeline,
			MessageProcessor clearPolicyId) {
		List<MessageProcessor> messageProcessors = Lists.newArrayList();

		for (Map.Entry<Integer, List<MessageProcessor>> entry : policyPipeline
				.entrySet()) {
			if (!DefaultPolicyRegistry.NO_ORDER.equals(entry.getKey()))
				messageProcessors.addAll(entry.getValue());
		}

		if (policyPipeline.containsKey(DefaultPolicyRegistry.NO_ORDER))
			messageProcessors.addAll(policyPipeline
					.get(DefaultPolicyRegistry.NO_ORDER));

		messageProcessors.add(clearPolicyId);
		return messageProcessors;
	}

	public static void updateRaml(MuleContext muleContext) {

		Map<Flow, Set<PolicyRegistry>> flowPolicyMap = policiesToApplyPerFlow(muleContext);

		Collection<AbstractConfiguration> allConfigurations = new APIKitConfiguration()
				.getConfigurations(muleContext);

		for (AbstractConfiguration config : allConfigurations) {
			if (config.isParserV2()) {
				// The return leaves the whole method, so the first parser-v2 configuration also
				// ends processing of every configuration after it.
				return;
			}

			RamlUpdater ramlUpdater = config.getRamlUpdater();

			// Shared across the flows of this configuration, so each trait or scheme definition is
			// injected once into its RAML.
			Set<Trait> injectedTraits = new HashSet<>();
			// The two sets are created fresh for each configuration, so a trait or scheme is
			// defined again in each configuration's RAML.
			Set<SecurityScheme> injectedSecuritySchemes = new HashSet<>();

			for (Map.Entry<Flow, Set<PolicyRegistry>> flowPolicies : flowPolicyMap
					.entrySet()) {

				Set<String> actionRefs = config.getFlowActionRefs(flowPolicies
						.getKey());

				// Flows that have no action refs in this configuration add nothing to its RAML.
				if (actionRefs.size() > 0) {
					injectTraitsAndSecuritySchemesForActions(ramlUpdater,
							actionRefs, flowPolicies.getValue(),
							injectedTraits, injectedSecuritySchemes);
				}

			}

			// The RAML is rebuilt once per configuration, after all of its flows have been
			// injected.
			ramlUpdater.resetAndUpdate();
		}
	}

	/**
	 * Identity maps key on the Flow instance rather than equals. Flows reached through a router or
	 * proxy in a policy's flow are given that policy too, merged into any policies they already
	 * have.
	 */
	public static Map<Flow, Set<PolicyRegistry>> policiesToApplyPerFlow(
			MuleContext muleContext) {
		Map<Flow, Set<PolicyRegistry>> flowPolicyMap = new IdentityHashMap<>();
		Map<Flow, Set<PolicyRegistry>> routerFlowsPolicyMap = new IdentityHashMap<>();

		Map<String, PolicyRegistry> policies = MuleContextPoliciesHelper
				.getAppliedPoliciesRegistries(muleContext);

		for (final PolicyRegistry policyRegistry : policies.values()) {
			for (Flow flow : policyRegistry.getFlows()) {

				if (!flowPolicyMap.containsKey(flow)) {
					flowPolicyMap.put(flow, MuleContextPoliciesHelper
							.getFlowAppliedPolicies(muleContext, flow));
				}

				// Every flow this policy covers is scanned for routers and proxies, and their
				// target flows inherit the policy.
				checkForRouterFlows(routerFlowsPolicyMap, policyRegistry, flow);
			}
		}

		for (Map.Entry<Flow, Set<PolicyRegistry>> flowSetEntry : routerFlowsPolicyMap
				.entrySet()) {

			if (flowPolicyMap.containsKey(flowSetEntry.getKey())) {
				flowPolicyMap.get(flowSetEntry.getKey()).addAll(
						flowSetEntry.getValue());
			} else {
				flowPolicyMap.put(flowSetEntry.getKey(), flowSetEntry.getValue());
			}
		}
		return flowPolicyMap;
	}

	public static void checkForRouterFlows(
			Map<Flow, Set<PolicyRegistry>> routerFlowsPolicyMap,
			PolicyRegistry policyRegistry, Flow flow) {
		// Only the flow's top-level processors are inspected; routers nested inside other
		// processors are not found.
		for (MessageProcessor mp : flow.getMessageProcessors()) {
			Collection<Flow> routerFlows = null;

			//non-raml apikit-router
			if (mp instanceof Router)
				routerFlows = ((Router) mp).getConfig().getRawRestFlowMap()
						.values();
			//non-raml proxy && raml-proxy
			else if (mp instanceof Proxy || mp instanceof RamlProxy) {
				// Both proxy kinds expose a configuration read as AbstractConfiguration, whose
				// flow resolvers give the target flows.
				Object oconfig = mp instanceof RamlProxy ? ((RamlProxy) mp).getConfig() :  ((Proxy)mp).getConfig();
				routerFlows = new ArrayList<>();

				for (FlowResolver flowResolver : ((AbstractConfiguration)oconfig).getRestFlowMap().values())
					routerFlows.add(flowResolver.getFlow());
			}

			if (routerFlows != null)
			{
				for (Flow routerFlow : routerFlows) {
					// A set per target flow stops the same policy from being added twice when two
					// router flows lead to one target.
					if (routerFlowsPolicyMap.containsKey(routerFlow))
						routerFlowsPolicyMap.get(routerFlow).add(policyRegistry);

					else {
						Set<PolicyRegistry> policies = Sets.newHashSet();
						policies.add(policyRegistry);
						routerFlowsPolicyMap.put(routerFlow, policies);
					}

				}
			}
		}

	}

	/**
	 * Takes the union of traits and security schemes over all policies of one flow and applies
	 * each to every action ref of that flow.
	 */
	public static void injectTraitsAndSecuritySchemesForActions(
			RamlUpdater updater, Set<String> actionRefs,
			Set<PolicyRegistry> policies, Set<Trait> injectedTraits,
			Set<SecurityScheme> injectedSecuritySchemes) {
		Set<Trait> traits = new HashSet<>();
		Set<SecurityScheme> securitySchemes = new HashSet<>();

		for (PolicyRegistry policy : policies) {
			traits.addAll(policy.getTraits());
			securitySchemes.addAll(policy.getSecuritySchemes());
		}

		// Inject the traits into the raml, for all the actions
		injectTraits(updater, traits, actionRefs, injectedTraits);
		// Inject securitySchemes into the Raml
		injectSecuritySchemes(updater, securitySchemes, actionRefs,
				injectedSecuritySchemes);
	}

	public static void injectTraits(RamlUpdater updater, Set<Trait> traits,
			Set<String> actions, Set<Trait> injectedTraits) {
		// Inject the traits and apply it to the actions
		for (Trait trait : traits) {
			// A trait's definition is injected only once per configuration through the shared set,
			// but it is applied to the actions on every call; with two flows using trait t, t is
			// injected once and applied to the actions of both flows.
			if (!injectedTraits.contains(trait)) {
				updater.injectTrait(trait.getId(), trait.getDefinition());
				injectedTraits.add(trait);
			}
			for (String action : actions) {
				updater.applyTrait(trait.getId(), action);
			}
		}
	}

	public static void injectSecuritySchemes(RamlUpdater updater,
			Set<SecurityScheme> securitySchemes, Set<String> actions,
			Set<SecurityScheme> injectedSecuritySchemes) {
		// Inject the security schemes and apply them to the actions
		for (SecurityScheme securityScheme : securitySchemes) {
			// Same rule as for traits: each scheme definition is injected once per configuration,
			// then applied to every action passed in.
			if (!injectedSecuritySchemes.contains(securityScheme)) {
				updater.injectSecuritySchemes(securityScheme.getId(),
						securityScheme.getDefinition());
				injectedSecuritySchemes.add(securityScheme);
			}
			for (String action : actions) {
				updater.applySecurityScheme(securityScheme.getId(), action);
			}
		}
	}
}

/*
 * Checks which members take part in PolicyDefinition equality by building pairs of definitions
 * that differ in exactly one constructor argument. The pairs must be unequal when the id, template
 * key, API key, pointcut list, integer order argument or configuration data differ. They must stay
 * equal when only the second string argument differs. Each test builds its own objects, so
 * equality is checked by value, not identity. The last test also requires equal definitions to
 * share a hash code.
 */
package com.garletia.mule.runtime.gw.policies;

import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.API_KEY_2;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.POLICY_TEMPLATE_KEY;
import static com.garletia.anypoint.tests.PolicyTestValuesConstants.POLICY_TEMPLATE_KEY_2;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import com.google.common.collect.ImmutableMap;
import com.google.common.collect.Lists;
import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.api.policy.HttpResourcePointcut;
import com.garletia.mule.runtime.gw.model.PolicyConfiguration;
import com.garletia.mule.runtime.gw.model.PolicyDefinition;

import java.util.Collections;

import org.junit.Test;
import org.mule.tck.junit4.AbstractMuleTestCase;

public class PolicyDefinitionTestCase extends AbstractMuleTestCase {

    /**
     * Both definitions get pointcuts and API keys that are built separately but identically, so
     * the assertion passes only if PolicyDefinition compares those members by value. The
     * configuration is one shared instance and cannot be the source of any difference here.
     */
    @Test
    public void definitionsAreEquals() {
        // The two pointcuts have the same pattern and method but are distinct objects on purpose.
        HttpResourcePointcut resourcePointcut = new HttpResourcePointcut(".*", "GET");
        HttpResourcePointcut resourcePointcut2 = new HttpResourcePointcut(".*", "GET");

        // Two ApiKey instances built from the same number 1, again distinct objects.
        ApiKey apiKey = new ApiKey(1);
        ApiKey apiKey2 = new ApiKey(1);

        // Mixes a string, an integer and a nested map so the shared configuration is not trivially
        // empty.
        PolicyConfiguration policyConfiguration = new PolicyConfiguration(ImmutableMap.of("string", "value",
                "int", 60000, "object", ImmutableMap.of("prop", "value")));

        PolicyDefinition policyDefinition = new PolicyDefinition("policyId", "", POLICY_TEMPLATE_KEY, apiKey,
                                                                 Lists.newArrayList(resourcePointcut), 1,
                                                                 policyConfiguration);
        PolicyDefinition policyDefinition2 = new PolicyDefinition("policyId", "", POLICY_TEMPLATE_KEY, apiKey2,
                                                                 Lists.newArrayList(resourcePointcut2), 1,
                                                                 policyConfiguration);

        assertEquals(policyDefinition, policyDefinition2);

    }

    /**
     * Everything except the id is identical, which isolates the id as part of equality.
     * emptyConfig() gives each definition its own configuration instance.
     */
    @Test
    public void differentIdNotEquals() {
        PolicyDefinition policyDefinition = new PolicyDefinition("policyId", "", POLICY_TEMPLATE_KEY, API_KEY,
                                                                 Lists.newArrayList(), 1,
                                                                 emptyConfig());
        PolicyDefinition policyDefinition2 = new PolicyDefinition("policyId-2", "", POLICY_TEMPLATE_KEY, API_KEY,
                                                                  Lists.newArrayList(), 1,
                                                                  emptyConfig());

        assertNotEquals(policyDefinition, policyDefinition2);
    }

    /**
     * Only the second argument differs ("1" against "2"), and the definitions must still be equal,
     * so equals must leave that argument out. The two configurations come from separate
     * emptyConfig() calls, so PolicyConfiguration must also compare by value for this to pass.
     */
    @Test
    public void differentVersionEquals() {
        PolicyDefinition policyDefinition = new PolicyDefinition("policyId", "1", POLICY_TEMPLATE_KEY, API_KEY,
                                                                 Lists.newArrayList(), 1,
                                                                 emptyConfig());
        PolicyDefinition policyDefinition2 = new PolicyDefinition("policyId", "2", POLICY_TEMPLATE_KEY, API_KEY,
                                                                  Lists.newArrayList(), 1,
                                                                  emptyConfig());

        assertEquals(policyDefinition, policyDefinition2);
    }

    /**
     * Nothing but the template key constant differs, so the test only means something while
     * POLICY_TEMPLATE_KEY and POLICY_TEMPLATE_KEY_2 are unequal.
     */
    @Test
    public void differentTemplateNotEquals() {
        PolicyDefinition policyDefinition = new PolicyDefinition("policyId", "", POLICY_TEMPLATE_KEY, API_KEY,
                                                                 Lists.newArrayList(), 1,
                                                                 emptyConfig());
        PolicyDefinition policyDefinition2 = new PolicyDefinition("policyId", "", POLICY_TEMPLATE_KEY_2, API_KEY,
                                                                  Lists.newArrayList(), 1,
                                                                  emptyConfig());

        assertNotEquals(policyDefinition, policyDefinition2);
    }

    /**
     * Same isolation as above, this time for the API key constants API_KEY and API_KEY_2.
     */
    @Test
    public void differentApiNotEquals() {
        PolicyDefinition policyDefinition = new PolicyDefinition("policyId", "", POLICY_TEMPLATE_KEY, API_KEY,
                                                                 Lists.newArrayList(), 1,
                                                                 emptyConfig());
        PolicyDefinition policyDefinition2 = new PolicyDefinition("policyId", "", POLICY_TEMPLATE_KEY, API_KEY_2,
                                                                  Lists.newArrayList(), 1,
                                                                  emptyConfig());

        assertNotEquals(policyDefinition, policyDefinition2);
    }

    @Test
    public void differentResourcePointcutNotEquals() {
        // The pointcuts share the path pattern and differ only in the HTTP method, so a single
        // method difference inside the list must break equality.
        HttpResourcePointcut resourcePointcut = new HttpResourcePointcut(".*", "GET");
        HttpResourcePointcut resourcePointcut2 = new HttpResourcePointcut(".*", "POST");

        PolicyDefinition policyDefinition = new PolicyDefinition("policyId", "", POLICY_TEMPLATE_KEY, API_KEY,
                                                                 Lists.newArrayList(resourcePointcut), 1,
                                                                 emptyConfig());
        PolicyDefinition policyDefinition2 = new PolicyDefinition("policyId", "", POLICY_TEMPLATE_KEY, API_KEY,
                                                                  Lists.newArrayList(resourcePointcut2), 1,
                                                                  emptyConfig());

        assertNotEquals(policyDefinition, policyDefinition2);
    }

    /**
     * The integer argument after the pointcut list is 1 in one definition and 2 in the other, and
     * that alone must make them unequal.
     */
    @Test
    public void differentOrderNotEquals() {
        PolicyDefinition policyDefinition = new PolicyDefinition("policyId", "", POLICY_TEMPLATE_KEY, API_KEY,
                                                                 Lists.newArrayList(), 1,
                                                                 emptyConfig());
        PolicyDefinition policyDefinition2 = new PolicyDefinition("policyId", "", POLICY_TEMPLATE_KEY, API_KEY,
                                                                  Lists.newArrayList(), 2,
                                                                  emptyConfig());

        assertNotEquals(policyDefinition, policyDefinition2);
    }

    @Test
    public void differentConfigDataNotEquals() {
        // Both maps hold the same key "string" and differ only in its value, so the configuration
        // contents are compared, not just the keys.
        PolicyConfiguration policyConfiguration = new PolicyConfiguration(ImmutableMap.of("string", "value2"));
        PolicyConfiguration policyConfiguration2 = new PolicyConfiguration(ImmutableMap.of("string", "value"));

        PolicyDefinition policyDefinition = new PolicyDefinition("policyId", "", POLICY_TEMPLATE_KEY, API_KEY,
                                                                 Lists.newArrayList(), 1,
                                                                 policyConfiguration);
        PolicyDefinition policyDefinition2 = new PolicyDefinition("policyId", "", POLICY_TEMPLATE_KEY, API_KEY,
                                                                  Lists.newArrayList(), 1,
                                                                  policyConfiguration2);

        assertNotEquals(policyDefinition, policyDefinition2);
    }

    @Test
    public void equalDefinitionsWithTextConfigurationVersionHashEqually() {
        // Uses the two-argument PolicyConfiguration constructor with the same "v1" on both sides,
        // each in a separate instance.
        PolicyDefinition policyDefinition = new PolicyDefinition("policyId", "", POLICY_TEMPLATE_KEY, API_KEY,
                                                                 Lists.newArrayList(), 1,
                                                                 new PolicyConfiguration(Collections.emptyMap(), "v1"));
        PolicyDefinition policyDefinition2 = new PolicyDefinition("policyId", "", POLICY_TEMPLATE_KEY, API_KEY,
                                                                  Lists.newArrayList(), 1,
                                                                  new PolicyConfiguration(Collections.emptyMap(), "v1"));

        assertEquals(policyDefinition, policyDefinition2);
        // Equal objects must have equal hash codes, otherwise they would behave inconsistently as
        // keys in hash-based collections.
        assertEquals(policyDefinition.hashCode(), policyDefinition2.hashCode());
    }

    /**
     * Returns a new configuration on every call, so two definitions built with it never share a
     * configuration object.
     */
    private PolicyConfiguration emptyConfig() {
        return new PolicyConfiguration(Collections.emptyMap());
    }
}

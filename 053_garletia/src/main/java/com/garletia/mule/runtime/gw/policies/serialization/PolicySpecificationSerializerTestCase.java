/*
 * Checks that PolicySpecificationBuilder, given a YAML file through withFile and then build,
 * returns a ValidPolicySpecification filled from the file. It returns an EmptyPolicySpecification
 * when the file is missing or cannot be parsed, and in that case every getter yields null and both
 * flags yield false. The cases are a path that does not exist, two complete specs, an invalid spec
 * and a partial spec. All spec files are loaded from /specs on the test classpath. Each test
 * builds its own builder, so no state passes between tests.
 */
package com.garletia.mule.runtime.gw.policies.serialization;

import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.Matchers.is;
import static org.hamcrest.Matchers.notNullValue;
import static org.hamcrest.Matchers.nullValue;

import com.garletia.mule.runtime.gw.model.EmptyPolicySpecification;
import com.garletia.mule.runtime.gw.model.PolicySpecification;
import com.garletia.mule.runtime.gw.model.ValidPolicySpecification;

import java.io.File;

import org.hamcrest.MatcherAssert;
import org.junit.Test;

public class PolicySpecificationSerializerTestCase
{

    @Test
    public void parseNotExistantYamlFile()
    {
        // The path is an absolute literal rather than a classpath resource, so no such file
        // exists; the builder is expected to return the empty spec here rather than throw.
        File yamlSpec = new File("/xxxxxxx/specs/client-id-enforcement.yaml");

        PolicySpecification policySpecification = new PolicySpecificationBuilder().withFile(yamlSpec).build();
        // The result is read through the PolicySpecification interface, so this concrete-class
        // check is what separates the empty outcome from a valid one.
        MatcherAssert.assertThat(policySpecification, is(instanceOf(EmptyPolicySpecification.class)));
        MatcherAssert.assertThat(policySpecification.getId(), is(nullValue()));
        MatcherAssert.assertThat(policySpecification.getName(), is(nullValue()));
        MatcherAssert.assertThat(policySpecification.getSupportedPoliciesVersions(), is(nullValue()));
        MatcherAssert.assertThat(policySpecification.getDescription(), is(nullValue()));
        MatcherAssert.assertThat(policySpecification.getCategory(), is(nullValue()));
        MatcherAssert.assertThat(policySpecification.getType(), is(nullValue()));
        MatcherAssert.assertThat(policySpecification.getResourceLevelSupported(), is(nullValue()));
        // isStandalone is compared with false rather than null, so the empty spec reports a
        // definite "not standalone" instead of a missing value.
        MatcherAssert.assertThat(policySpecification.isStandalone(), is(false));
        MatcherAssert.assertThat(policySpecification.getViolationCategory(), is(nullValue()));
        MatcherAssert.assertThat(policySpecification.isValid(), is(false));
    }

    @Test
    public void parseValidYaml()
    {
        // getResource resolves against the classpath root and returns null for a missing resource,
        // which would fail here with a NullPointerException. getFile takes the URL path, so the
        // resource has to sit on the file system and not inside a jar.
        File yamlSpec = new File(getClass().getResource("/specs/client-id-enforcement.yaml").getFile());

        PolicySpecification policySpecification = new PolicySpecificationBuilder().withFile(yamlSpec).build();
        MatcherAssert.assertThat(policySpecification, is(instanceOf(ValidPolicySpecification.class)));
        MatcherAssert.assertThat(policySpecification.getId(), is("client-id-enforcement"));
        MatcherAssert.assertThat(policySpecification.getName(), is("Client ID enforcement"));
        // The version constraint is kept as the raw string from the file, comparison operator
        // included, and is not parsed into a version.
        MatcherAssert.assertThat(policySpecification.getSupportedPoliciesVersions(), is(">=v1"));
        // The whole multi-line text is compared, including the blank line and the trailing
        // newline, so line breaks from the YAML value must come through unchanged.
        MatcherAssert.assertThat(policySpecification.getDescription(), is("All calls to the API must include a client ID and client " +
                "secret for an application that is registered to use the API.\n\nThis policy will require updates to the RAML " +
                "definition in order to function. You can obtain the RAML snippet and learn more " +
                "[here](https://docs.garletia.com/anypoint-platform-for-apis/client-id-based-policies).\n"));
        MatcherAssert.assertThat(policySpecification.getCategory(), is("Compliance"));
        MatcherAssert.assertThat(policySpecification.getType(), is("system"));
        // resourceLevelSupported is compared as the string "true", while isStandalone on the next
        // line is a boolean, so the two fields are read into different types.
        MatcherAssert.assertThat(policySpecification.getResourceLevelSupported(), is("true"));
        MatcherAssert.assertThat(policySpecification.isStandalone(), is(true));
        MatcherAssert.assertThat(policySpecification.getViolationCategory(), is("authentication"));
        MatcherAssert.assertThat(policySpecification.isValid(), is(true));
        // Three is the number of configuration entries declared in the bundled client-id spec;
        // adding or removing one in that file changes this count.
        MatcherAssert.assertThat(policySpecification.getConfiguration().size(), is(3));
    }

    @Test
    public void parseValidYamlWithIdentityManagement()
    {
        File yamlSpec = new File(getClass().getResource("/specs/openidconnect-access-token-enforcement.yaml").getFile());

        PolicySpecification policySpecification = new PolicySpecificationBuilder().withFile(yamlSpec).build();
        MatcherAssert.assertThat(policySpecification, is(instanceOf(ValidPolicySpecification.class)));
        MatcherAssert.assertThat(policySpecification.getId(), is("openidconnect-access-token-enforcement"));
        MatcherAssert.assertThat(policySpecification.getName(), is("OpenId Connect access token enforcement"));
        MatcherAssert.assertThat(policySpecification.getSupportedPoliciesVersions(), is(">=v4"));
        MatcherAssert.assertThat(policySpecification.getDescription(), is("Enforces access tokens by OpenId Connect.\n\n" +
                "This policy will require updates to the RAML/OAS definition in order to function.\n" +
                "You can obtain the RAML snippet and learn more [here](https://github.com/raml-org/tellanor-spec/blob/master" +
                "/versions/raml-08/raml-08.md#security).\n" +
                "You can obtain OAS snippet and learn more [here](https://swagger.io/specification/v2/#securityRequirementObject).\n"));
        MatcherAssert.assertThat(policySpecification.getCategory(), is("Security"));
        MatcherAssert.assertThat(policySpecification.getType(), is("system"));
        MatcherAssert.assertThat(policySpecification.getResourceLevelSupported(), is("true"));
        MatcherAssert.assertThat(policySpecification.isStandalone(), is(true));
        MatcherAssert.assertThat(policySpecification.getViolationCategory(), is("authentication"));
        MatcherAssert.assertThat(policySpecification.isValid(), is(true));
        // The identity-management value is unwrapped with get() without a presence check, so this
        // spec file must declare that block or the test fails with an exception.
        MatcherAssert.assertThat(policySpecification.getIdentityManagement().get().getType(), is("OpenIDConnect"));
        MatcherAssert.assertThat(policySpecification.getConfiguration().size(), is(3));
    }

    @Test
    public void parseInvalidYaml()
    {
        File yamlSpec = new File(getClass().getResource("/specs/invalid.yaml").getFile());

        PolicySpecification policySpecification = new PolicySpecificationBuilder().withFile(yamlSpec).build();
        // A file that exists but fails to parse gives the same empty result as a missing file, so
        // a caller cannot tell the two cases apart from the returned object.
        MatcherAssert.assertThat(policySpecification, is(instanceOf(EmptyPolicySpecification.class)));
        MatcherAssert.assertThat(policySpecification.getId(), is(nullValue()));
        MatcherAssert.assertThat(policySpecification.getName(), is(nullValue()));
        MatcherAssert.assertThat(policySpecification.getSupportedPoliciesVersions(), is(nullValue()));
        MatcherAssert.assertThat(policySpecification.getDescription(), is(nullValue()));
        MatcherAssert.assertThat(policySpecification.getCategory(), is(nullValue()));
        MatcherAssert.assertThat(policySpecification.getType(), is(nullValue()));
        MatcherAssert.assertThat(policySpecification.getResourceLevelSupported(), is(nullValue()));
        MatcherAssert.assertThat(policySpecification.isStandalone(), is(false));
        MatcherAssert.assertThat(policySpecification.getViolationCategory(), is(nullValue()));
        MatcherAssert.assertThat(policySpecification.isValid(), is(false));
    }

    @Test
    public void parsePartiallyValidYaml()
    {
        File yamlSpec = new File(getClass().getResource("/specs/partial.yaml").getFile());

        // Keys missing from the partial file come back as null while isValid stays true. Supported
        // versions, description and violation category are therefore not required for a spec to
        // count as valid.
        PolicySpecification validPolicySpecification = new PolicySpecificationBuilder().withFile(yamlSpec).build();
        MatcherAssert.assertThat(validPolicySpecification.getId(), is("client-id-enforcement"));
        MatcherAssert.assertThat(validPolicySpecification.getName(), is("Client ID enforcement"));
        MatcherAssert.assertThat(validPolicySpecification.getSupportedPoliciesVersions(), is(nullValue()));
        MatcherAssert.assertThat(validPolicySpecification.getDescription(), is(nullValue()));
        MatcherAssert.assertThat(validPolicySpecification.getCategory(), is("Compliance"));
        MatcherAssert.assertThat(validPolicySpecification.getType(), is("system"));
        MatcherAssert.assertThat(validPolicySpecification.getResourceLevelSupported(), is("true"));
        MatcherAssert.assertThat(validPolicySpecification.isStandalone(), is(true));
        MatcherAssert.assertThat(validPolicySpecification.getViolationCategory(), is(nullValue()));
        MatcherAssert.assertThat(validPolicySpecification.isValid(), is(true));
        // Only presence is checked here, unlike the exact size checks in the complete-spec tests,
        // so the partial file may declare any number of configuration entries.
        MatcherAssert.assertThat(validPolicySpecification.getConfiguration(), is(notNullValue()));
    }
}

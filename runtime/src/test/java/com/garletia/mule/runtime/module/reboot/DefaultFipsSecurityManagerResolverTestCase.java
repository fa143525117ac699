/*
 * Checks that DefaultFipsSecurityManagerResolver maps the mule.security.model system property to a
 * FIPS security manager. The values fips140-2, fips140-3 and fips each yield a
 * DefaultFipsSecurityManager, while an unknown value yields an empty Optional. Each case sets the
 * property, resolves, and clears the property again.
 */
package com.garletia.mule.runtime.module.reboot;

import static org.hamcrest.MatcherAssert.assertThat;
import static org.hamcrest.Matchers.instanceOf;
import static org.hamcrest.core.Is.is;

import io.qameta.allure.Feature;
import io.qameta.allure.Story;

import java.util.Optional;

import org.junit.Test;

/**
 * Test case for {@link DefaultFipsSecurityManagerResolver}
 */
@Feature("Fips")
@Story("Fips 140 3 Compliance")
public class DefaultFipsSecurityManagerResolverTestCase {

    public static final String INVALID_SECURITY_MODULE = "invalid-security-module";

    @Test
    public void shouldResolveFips1402SecurityManager() {
        mustResolveTheCorrectFipsSecurityManager("fips140-2", DefaultFipsSecurityManager.class);
    }

    @Test
    public void shouldResolveFips1403SecurityManager() {
        mustResolveTheCorrectFipsSecurityManager("fips140-3", DefaultFipsSecurityManager.class);
    }

    @Test
    public void shouldResolveDefaultFipsSecurityManager() {
        mustResolveTheCorrectFipsSecurityManager("fips", DefaultFipsSecurityManager.class);
    }

    @Test
    public void shouldReturnEmptyOptionalWhenNoMatchingSecurityManager() {
        mustResolveTheCorrectFipsSecurityManager(INVALID_SECURITY_MODULE, null);
    }

    /**
     * A null expectedClass means the resolver must return Optional.empty() rather than any
     * manager.
     */
    public void mustResolveTheCorrectFipsSecurityManager(String securityModelValue, Class expectedClass){
        System.setProperty("mule.security.model",securityModelValue);
        try{
            // The resolver is created and used only after the property for this case is set.
            DefaultFipsSecurityManagerResolver resolver = new DefaultFipsSecurityManagerResolver();
            Optional<FipsSecurityManager> securityManager = resolver.resolve();
            if (expectedClass == null){
                assertThat(securityManager, is(Optional.empty()));
            }else{
                // get() throws NoSuchElementException on an empty result, which also fails the
                // test.
                assertThat(securityManager.get(), instanceOf(expectedClass));
            }
        }finally {
            // Clearing in finally keeps a failed assertion from leaving the property set for later
            // tests in the same JVM.
            System.clearProperty("mule.security.model");
        }
    }

}

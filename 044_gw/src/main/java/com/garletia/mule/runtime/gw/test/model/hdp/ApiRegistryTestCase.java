/*
 * Loads a registry from the classpath resource registry.json under the application name "testApp"
 * and checks both what was parsed and how containsApi matches. The registry file is expected to
 * hold two records, in file order, with ids 123123 and 223123 and service names "service" and
 * "service2". Each test reloads the registry through loadRegistry, so no state carries between
 * tests.
 */
package com.garletia.mule.runtime.gw.test.model.hdp;

import static org.hamcrest.Matchers.hasSize;
import static org.hamcrest.Matchers.is;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertThat;
import static org.junit.Assert.assertTrue;

import com.garletia.mule.runtime.gw.api.key.ApiKey;
import com.garletia.mule.runtime.gw.model.Api;
import com.garletia.mule.runtime.gw.model.ApiImplementation;
import com.garletia.mule.runtime.gw.model.hdp.ApiRegistry;

import java.io.File;
import java.net.URL;

import org.junit.Test;

public class ApiRegistryTestCase {

    @Test
    public void createRegistry() {
        ApiRegistry apiRegistry = loadRegistry();
        assertNotNull(apiRegistry);
        assertThat(apiRegistry.getApplicationName(), is("testApp"));
        assertThat(apiRegistry.getApiRecords(), hasSize(2));
        assertThat(apiRegistry.getApiRecords().get(0).getApiKey().id(), is(123123L));
        assertThat(apiRegistry.getApiRecords().get(0).getServiceName(), is("service"));
        assertThat(apiRegistry.getApiRecords().get(1).getApiKey().id(), is(223123L));
        assertThat(apiRegistry.getApiRecords().get(1).getServiceName(), is("service2"));
    }

    @Test
    public void containsApi() {
        ApiRegistry apiRegistry = loadRegistry();

        assertTrue(apiRegistry.containsApi(api(123123L, "service")));
        assertTrue(apiRegistry.containsApi(api(223123L, "service2")));

        // Swapping the two ids and service names must not match, so containsApi checks the id and
        // the service name of the same record together, not each on its own.
        assertFalse(apiRegistry.containsApi(api(123123L, "service2")));
        assertFalse(apiRegistry.containsApi(api(223123L, "service")));

        // A null path never matches, even with a known id.
        assertFalse(apiRegistry.containsApi(api(123123L, null)));
    }

    private ApiRegistry loadRegistry() {
        // When registry.json is not on the classpath, getResource returns null and the next line
        // throws NullPointerException.
        URL resource = getClass().getClassLoader().getResource("registry.json");
        File registryFile = new File(resource.getFile());
        ApiRegistry apiRegistry = ApiRegistry.fromFile("testApp", registryFile);
        return apiRegistry;
    }

    /**
     * Puts the same key in both the Api and its ApiImplementation; only the fourth constructor
     * argument, the path, varies, and containsApi compares it with the record's service name.
     */
    private Api api(long id, String path) {
        ApiKey key = new ApiKey(id);
        return new Api(key, new ApiImplementation(key, null, null, path, false), null);
    }
}

/*
 * Copies each bound Redis Cloud instance's credentials from VCAP_SERVICES into system properties
 * once the bean is initialised. Placeholders such as cloud.services.<name>.credentials.hostname
 * can then resolve them. Any error is printed and ignored, leaving the properties unset.
 */
package com.garletia.mule.cloudfoundry.memcached;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Iterator;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

public class MemcachedPropertiesPlaceholderConfigurer extends PropertySourcesPlaceholderConfigurer implements InitializingBean {

    public void afterPropertiesSet() {
        try {
            String vcap_services = System.getenv("VCAP_SERVICES");
            if (vcap_services != null && vcap_services.length() > 0) {
                ObjectMapper mapper = new ObjectMapper();
                JsonNode root = mapper.readTree(vcap_services);

                //let's check for Redis Cloud
                JsonNode rediscloudNode = root.get("rediscloud");
                // When VCAP_SERVICES has no rediscloud entry, get returns null and the failure
                // lands in the catch below, so nothing is set.
                Iterator<JsonNode> redisInstances = rediscloudNode.iterator();
                while (redisInstances.hasNext()) {
                    JsonNode nextMC = redisInstances.next();
                    String name = nextMC.get("name").asText();
                    JsonNode credentials = nextMC.get("credentials");

                    // For an instance named cache, this sets
                    // cloud.services.cache.credentials.hostname; the port is stored as text.
                    System.setProperty("cloud.services." + name + ".credentials.hostname", credentials.get("hostname").asText());
                    System.setProperty("cloud.services." + name + ".credentials.password", credentials.get("password").asText());
                    System.setProperty("cloud.services." + name + ".credentials.port", credentials.get("port").asText());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }
}

/*
 * Copies service credentials from the Cloud Foundry VCAP_SERVICES environment variable into JVM
 * system properties when Spring initialises this bean, so placeholders naming them can resolve.
 * Only the "memcachedcloud" service list is read.
 */
package com.garletia.mule.cloudfoundry.redis;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Iterator;

import org.springframework.beans.factory.InitializingBean;
import org.springframework.context.support.PropertySourcesPlaceholderConfigurer;

public class RedisPropertiesPlaceholderConfigurer extends PropertySourcesPlaceholderConfigurer implements InitializingBean {

	public void afterPropertiesSet() {

		try {

			String vcap_services = System.getenv("VCAP_SERVICES");

			// An unset or empty variable leaves the system properties untouched.
			if (vcap_services!=null && vcap_services.length()>0) {

				ObjectMapper mapper = new ObjectMapper();
				JsonNode root = mapper.readTree(vcap_services);

				JsonNode memcachedcloudNode = root.get("memcachedcloud");

				Iterator<JsonNode> memcachedInstances = memcachedcloudNode.iterator();

				while(memcachedInstances.hasNext())
				{
					JsonNode nextMC = memcachedInstances.next();
					String name = nextMC.get("name").asText();
					JsonNode credentials = nextMC.get("credentials");

					// For an instance named "cache", this sets
					// cloud.services.cache.credentials.username, and the next two lines set the
					// matching password and servers properties.
					System.setProperty("cloud.services." + name + ".credentials.username", credentials.get("username").asText());
					System.setProperty("cloud.services." + name + ".credentials.password", credentials.get("password").asText());
					System.setProperty("cloud.services." + name + ".credentials.servers", credentials.get("servers").asText());
				}

			}

		}  catch (Exception ex) {
			// Any failure, such as malformed JSON or a missing "memcachedcloud" entry, is printed
			// and swallowed, so startup continues without these properties.
			ex.printStackTrace();
		}
	}

}

/*
 * Selects one bound cache service from the VCAP_SERVICES environment JSON when constructed, then
 * builds Memcached or Redis partitioned object stores from that service's label and credentials.
 * The constructor is the only place that reads the environment. It leaves storeType and
 * credentials set for createObjectStore, which every create method calls, so each call returns a
 * new, separate store built from the same credentials. An instance is chosen by name when one is
 * configured; otherwise the single bound instance is used. Queue stores are not provided.
 */
package com.garletia.mule.cloudfoundry;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ArrayNode;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.garletia.mule.cloudfoundry.memcached.MemcachedPartitionedObjectStore;
import com.garletia.mule.cloudfoundry.redis.RedisPartitionedObjectStore;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang.NotImplementedException;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.mule.api.DefaultMuleException;
import org.mule.api.store.ObjectStore;
import org.mule.api.store.QueueStore;
import org.mule.util.StringUtils;
import org.mule.util.store.DefaultObjectStoreFactory;

public class CloudFoundryObjectStoreFactory implements DefaultObjectStoreFactory {

    /**
     * Credentials object of the chosen instance. Later reads use path, so absent fields give empty
     * text or zero instead of null.
     */
    private JsonNode    credentials = null;
    /**
     * Label of the chosen instance, used by createObjectStore to pick which store to build.
     */
    private String      storeType;

    private static final Log         logger              = LogFactory.getLog(CloudFoundryObjectStoreFactory.class);
    /**
     * Labels accepted in the constructor; an instance with any other label makes construction
     * fail.
     */
    private static final List<String> supportedTypes     = Arrays.asList(new String[] 
        {
            CloudFoundrySupportProperties.MEMCACHED_SERVICE, 
            CloudFoundrySupportProperties.MEMCACHIER_SERVICE, 
            CloudFoundrySupportProperties.REDIS_SERVICE,
            "redis",
            "s-redis"
        });

    public CloudFoundryObjectStoreFactory() throws Exception {
        super();

        try {
            JsonNode configNode = null;
            List<JsonNode> defaultConfigs = new ArrayList<JsonNode>();

            String vcap_services = System.getenv(CloudFoundrySupportProperties.VCAP_SERVICES);
            // The system property takes precedence; the environment variable of the same name is
            // read only when the property is empty or unset.
            String instanceName = System.getProperty(CloudFoundrySupportProperties.OBJECTSTORE_INSTANCE_NAME);
            if (StringUtils.isEmpty(instanceName)) {
                instanceName = System.getenv(CloudFoundrySupportProperties.OBJECTSTORE_INSTANCE_NAME);
            }
            
            logger.debug("Object store instance name is " + instanceName);

            // With no VCAP_SERVICES the constructor returns normally and leaves storeType and
            // credentials unset.
            if (!StringUtils.isEmpty(vcap_services)) {
                ObjectMapper mapper = new ObjectMapper();
                // VCAP_SERVICES must be a JSON object whose values are arrays of instance objects;
                // other shapes fail these casts and are reported through the catch below.
                ObjectNode root = (ObjectNode) mapper.readTree(vcap_services);
                Iterator<JsonNode> services = root.elements();
                // Both loops stop as soon as an instance matches by name. Until then every
                // non-matching instance is kept as a default candidate, so with no name set, all
                // instances across all service types are collected.
                while (services.hasNext() && configNode == null) {
                    ArrayNode nextServiceType = (ArrayNode) services.next();
                    
                    if (nextServiceType != null) {
                        Iterator<JsonNode> nextServiceInstances = nextServiceType.elements();
                        while (nextServiceInstances.hasNext() && configNode == null) {
                            JsonNode nextInstance = nextServiceInstances.next();
                            logger.debug("Found instance ' " + nextInstance.path("name").asText() + "'");

                            if (!StringUtils.isEmpty(instanceName) && instanceName.equals(nextInstance.path("name").asText())) {
                                configNode = nextInstance;
                            }
                            else {
                                defaultConfigs.add(nextInstance);
                            }
                        }
                    }
                }

                // if we did not find a config and the user has specified a name
                // fail
                if (configNode != null) {
                    logger.info("ObjectStore instance with name '" + instanceName + "' found");
                }
                else {
                    // Selection rules when nothing matched: a configured name that was not found
                    // fails, zero candidates fail, and more than one candidate fails. Exactly one
                    // candidate is used and its own name adopted. For example, one Redis and one
                    // Memcached instance bound with no name set gives two candidates and an
                    // exception.
                    if (!StringUtils.isEmpty(instanceName)) {
                        throw new DefaultMuleException("No ObjectStore instance with name '" + instanceName + "' found!");
                    }
                    else if (defaultConfigs.size() <= 0) {
                        throw new DefaultMuleException("No ObjectStore instances found; make sure at least one instance of the Memcached or Redis Cloud service exists and is bound to the application");
                    }
                    else if (defaultConfigs.size() > 1) {
                        throw new DefaultMuleException(
                                "Mode than one ObjectStore instances found and no 'mule.cloudfoundry.objectstore.instance' property is set!");
                    }
                    else {
                        configNode = defaultConfigs.get(0);
                        instanceName = configNode.path("name").asText();
                    }
                }
                
                logger.info("Using ObjectStore Instance: " + instanceName);
                String type = configNode.path("label").asText();
                // The instance's label, not its service key in VCAP_SERVICES, decides the store
                // type.
                if (!supportedTypes.contains(type)) {
                    throw new DefaultMuleException("ObjectStore Instance '" + instanceName + "' is not of any supported type: " + supportedTypes);
                }
                
                storeType = type;
                // path returns a missing node rather than null when credentials is absent, so
                // createObjectStore still runs and reads empty values.
                credentials = configNode.path("credentials");
            }
        }
        catch (Exception ex) {
            ex.printStackTrace();

            throw new DefaultMuleException("Unable to initialize MemcachedObjectStore!", ex);
        }
    }

    /**
     * All four object store variants delegate to the same builder, so in-memory, persistent and
     * user stores are all backed by the same remote service.
     */
    @Override
    public ObjectStore<Serializable> createDefaultInMemoryObjectStore() {
        return createObjectStore();
    }

    @Override
    public ObjectStore<Serializable> createDefaultPersistentObjectStore() {
        return createObjectStore();
    }

    public QueueStore<Serializable> createDefaultInMemoryQueueStore() {
        throw new NotImplementedException();
    }

    public QueueStore<Serializable> createDefaultPersistentQueueStore() {
        throw new NotImplementedException();
    }

    @Override
    public ObjectStore<Serializable> createDefaultUserObjectStore() {
        return createObjectStore();
    }

    @Override
    public ObjectStore<Serializable> createDefaultUserTransientObjectStore() {
        return createObjectStore();
    }
    
    private ObjectStore<Serializable> createObjectStore() {
        ObjectStore<Serializable> o = null;
        
        // memcachier and memcachedcloud build the same Memcached store from username, password and
        // servers. The store is returned unopened, so a Memcached store has no client until open
        // is called.
        switch (storeType) {
            case CloudFoundrySupportProperties.MEMCACHIER_SERVICE:
            case CloudFoundrySupportProperties.MEMCACHED_SERVICE: {
                MemcachedPartitionedObjectStore<Serializable> mstore = new MemcachedPartitionedObjectStore<Serializable>();
                mstore.setUserName(credentials.path("username").asText());
                mstore.setPassword(credentials.path("password").asText());
                mstore.setServers(credentials.path("servers").asText());
                o = mstore;
                break;
            }
            
            case CloudFoundrySupportProperties.REDIS_SERVICE: {
                RedisPartitionedObjectStore<Serializable> rstore = new RedisPartitionedObjectStore<Serializable>();
                // hostname is preferred; when it is missing or empty, the host field is used
                // instead.
                rstore.setHostname(StringUtils.isNotEmpty(credentials.path("hostname").asText()) ? credentials.path("hostname").asText() : credentials.path("host").asText());
                rstore.setPassword(credentials.path("password").asText());
                // asInt yields 0 when port is missing or not numeric.
                rstore.setPort(credentials.path("port").asInt());
                o = rstore;
                break;
            }
        }
        
        return o;
    }
}

/*
 * Constant names for the Cloud Foundry support code: the bound-services environment variable,
 * mule.cloudfoundry. property keys, and the service labels the object store factory accepts.
 */
package com.garletia.mule.cloudfoundry;

public interface CloudFoundrySupportProperties {
    
    public static final String  CLOUDFOUNDRY_PREFIX              = "mule.cloudfoundry.";
    public static final String  VCAP_SERVICES                    = "VCAP_SERVICES";
    
    public static final String  OBJECTSTORE_TYPE                 = CLOUDFOUNDRY_PREFIX + "objectstore.type";
    /**
     * Read by the factory first as a system property, then as an environment variable.
     */
    public static final String  OBJECTSTORE_INSTANCE_NAME        = CLOUDFOUNDRY_PREFIX + "objectstore.instance";
    
    public static final String  MEMCACHED_SERVICE                = "memcachedcloud";
    public static final String  MEMCACHIER_SERVICE               = "memcachier";
    public static final String  REDIS_SERVICE                    = "rediscloud";
}

/*
 * Derives a gateway policies map name, for example "x" becomes "gateway-policies-map-policies-x".
 */
package com.garletia.mule.cluster.hazelcast.config;

public class HazelcastUtils {

    public static String getHazelcastGatewayMapName(String mapName)
    {
        return String.format(MuleDistributedObjectConfigurator.HAZELCAST_GW_MAPS_TEMPLATE, mapName);
    }

}

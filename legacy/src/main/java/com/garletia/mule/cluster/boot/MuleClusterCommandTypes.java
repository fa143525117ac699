/*
 * Command kinds carried in MuleClusterCommand's command field.
 */
package com.garletia.mule.cluster.boot;

public enum MuleClusterCommandTypes
{
    ANNOUNCE_NODE,
    REQUEST_MAP_PARTITION,
    REQUEST_UNMAP_PARTITION
}

/*
 * Space entry describing a cluster command: which command, which node sent it, and, for partition
 * commands, which partition it targets. The caller's id becomes the space id and the other getters
 * are space properties. Both factories fill in the local node id from the shared manager, so
 * getInstance must succeed first.
 */
package com.garletia.mule.cluster.boot;

import com.gigaspaces.annotation.pojo.SpaceId;
import com.gigaspaces.annotation.pojo.SpaceProperty;

import java.io.Serializable;

public class MuleClusterCommand
{
    /**
     * Wrapper types let a null field act as a wildcard when an instance serves as a space query
     * template.
     */
    private Serializable instanceId;
    private MuleClusterCommandTypes command;
    private Integer partitionId;
    private Integer nodeId;
    private Boolean partitionCommand;

    @SpaceId
    public Serializable getInstanceId()
    {
        return instanceId;
    }

    public void setInstanceId(Serializable instanceId)
    {
        this.instanceId = instanceId;
    }

    @SpaceProperty
    public MuleClusterCommandTypes getCommand()
    {
        return command;
    }

    public void setCommand(MuleClusterCommandTypes command)
    {
        this.command = command;
    }

    @SpaceProperty
    public Integer getPartitionId()
    {
        return partitionId;
    }

    public void setPartitionId(Integer partitionId)
    {
        this.partitionId = partitionId;
    }

    @SpaceProperty
    public Integer getNodeId()
    {
        return nodeId;
    }

    public void setNodeId(Integer nodeId)
    {
        this.nodeId = nodeId;
    }

    @SpaceProperty
    public Boolean isPartitionCommand()
    {
        return partitionCommand;
    }

    public void setPartitionCommand(Boolean partitionCommand)
    {
        this.partitionCommand = partitionCommand;
    }

    /**
     * The given nodeId replaces the local node id set by createCommand.
     */
    public static MuleClusterCommand announceNode(String id, int nodeId)
    {
        MuleClusterCommand cmd = createCommand(id, MuleClusterCommandTypes.ANNOUNCE_NODE);
        cmd.setNodeId(nodeId);
        return cmd;
    }

    /**
     * Sets partitionCommand true; the node id stays the local one.
     */
    public static MuleClusterCommand partitionCommand(String id, MuleClusterCommandTypes command, int partitionId)
    {
        MuleClusterCommand cmd = createCommand(id, command);
        cmd.setPartitionId(partitionId);
        cmd.setPartitionCommand(Boolean.TRUE);
        return cmd;
    }

    /**
     * Every command starts as a non-partition command from this node.
     */
    private static MuleClusterCommand createCommand(String id, MuleClusterCommandTypes command)
    {
        MuleClusterCommand cmd = new MuleClusterCommand();
        cmd.setCommand(command);
        cmd.setInstanceId(id);
        cmd.setNodeId(GigaSpacesManager.getInstance().clusterNodeId);
        cmd.setPartitionCommand(Boolean.FALSE);
        return cmd;
    }
}

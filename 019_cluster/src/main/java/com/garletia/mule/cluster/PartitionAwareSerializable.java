/*
 * Pairs a key with a partition index parsed from it, and folds that index into the low bits of the
 * hash code. Equality needs both the key and the index to match.
 */
package com.garletia.mule.cluster;

import com.garletia.mule.cluster.boot.GigaSpacesManager;

import java.io.Serializable;

/**
 * Holds a key together with the partition it is bound to. A String key of the form
 * "partitionNumber"-"string" (partition number 1 to 9) is bound to that partition.
 */
public class PartitionAwareSerializable implements Serializable
{
    
    private static final long serialVersionUID = 1L;
    private Serializable key;
    private int partitionId;

    public PartitionAwareSerializable(Serializable key)
    {
        this.key = key;
        if (key instanceof String)
        {
            String string = (String) key;
            if (string.length() > 2)
            {
                char first = string.charAt(0);
                char second = string.charAt(1);
                if (second == '-' && first >= '1' && first <= '9')
                {
                    // Maps the digit to a zero-based index, so "3-abc" gives 2. Keys that are not
                    // Strings, that have fewer than three characters or that lack the pattern keep
                    // partition 0.
                    partitionId = first - '1';
                }

            }
        }

    }

    @Override
    public boolean equals(Object obj)
    {
        if (!(obj instanceof PartitionAwareSerializable)) { return false; }
        PartitionAwareSerializable other = (PartitionAwareSerializable) obj;
        return key.equals(other.key) && partitionId == other.partitionId;
    }

    @Override
    public int hashCode()
    {
        int code = key.hashCode();
        // Clears the low bits below the total partition count and puts the index there. With 4
        // partitions the mask is ~3, so key hash 13 becomes 12, and partition 2 turns it into 14.
        code = code & ~(GigaSpacesManager.getTotalPartition() - 1);
        code = code | partitionId;
        return code;
    }

}

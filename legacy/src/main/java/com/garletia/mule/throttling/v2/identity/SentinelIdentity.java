/*
 * Value object pairing an algorithm id with a node id. Equality and hashing use both fields, so
 * two instances with the same pair are interchangeable as map keys. toString renders the pair as
 * {algorithm, node}.
 */
package com.garletia.mule.throttling.v2.identity;

public class SentinelIdentity implements Identity {

    private final String algorithmId;
    private final String nodeId;

    public SentinelIdentity(String algorithmId, String nodeId) {
        this.algorithmId = algorithmId;
        this.nodeId = nodeId;
    }

    @Override
    public String algorithmId() {
        return algorithmId;
    }

    @Override
    public String nodeId() {
        return nodeId;
    }

    @Override
    public String toString() {
        return "{" + algorithmId() + ", " + nodeId() + "}";
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (!(o instanceof SentinelIdentity))
            return false;

        SentinelIdentity that = (SentinelIdentity) o;

        if (!algorithmId.equals(that.algorithmId))
            return false;
        return nodeId.equals(that.nodeId);
    }

    /**
     * Standard 31-multiplier combination, so ids "a" and "b" give 97 * 31 + 98 = 3105.
     */
    @Override
    public int hashCode() {
        int result = algorithmId.hashCode();
        result = 31 * result + nodeId.hashCode();
        return result;
    }
}

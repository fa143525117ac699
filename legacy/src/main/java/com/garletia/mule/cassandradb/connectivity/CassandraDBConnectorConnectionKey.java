package com.garletia.mule.cassandradb.connectivity;

/**
 * The credentials a pooled connection was opened with; connections are only shared between
 * operations with equal keys.
 */
public class CassandraDBConnectorConnectionKey {

    private final String username;
    private final String password;

    public CassandraDBConnectorConnectionKey(String username, String password) {
        this.username = username;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    @Override
    public boolean equals(Object other) {
        // instanceof also rejects null, so a null argument returns false without a separate check.
        if (!(other instanceof CassandraDBConnectorConnectionKey)) {
            return false;
        }
        CassandraDBConnectorConnectionKey key = (CassandraDBConnectorConnectionKey) other;
        // Objects.equals treats two nulls as equal, so keys built from unset credentials match and
        // share pooled connections.
        return java.util.Objects.equals(username, key.username) && java.util.Objects.equals(password, key.password);
    }

    @Override
    public int hashCode() {
        // Must hash the same two fields that equals compares, because keys index the manager's
        // hash map of idle connections.
        return java.util.Objects.hash(username, password);
    }
}

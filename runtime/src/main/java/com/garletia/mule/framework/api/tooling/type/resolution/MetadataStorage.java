package com.garletia.mule.framework.api.tooling.type.resolution;

import java.io.Serializable;
import java.util.Map;
import java.util.Optional;

import org.mule.runtime.api.connection.ConnectionException;
import org.mule.runtime.api.metadata.MetadataResolvingException;

/**
 * Cache that stores metadata resolution entries given some {@link  MetadataStorageId} key
 * that contains the necessary information to resolve the actual metadata
 *
 */
public interface MetadataStorage {

  /**
   * Stores a value under the given id.
   */
  void put(MetadataStorageId metadataStorageId, Serializable serializable);

  void putAll(Map<? extends MetadataStorageId, ? extends Serializable> metadataStorageEntriesMap);

  <T extends Serializable> Optional<T> get(MetadataStorageId metadataStorageId);

  <T extends Serializable> T computeIfAbsent(MetadataStorageId metadataStorageId,
                                             MetadataStorageValueResolver metadataStorageValueResolver)
      throws MetadataResolvingException, ConnectionException;

  /**
   * Evicts entries by the group name that each MetadataStorageId reports through getGroup().
   */
  boolean evictGroup(String groupName);

  void clear();

  /**
   * Resolves the metadata to be stored
   */
  @FunctionalInterface
  interface MetadataStorageValueResolver {

    /**
     * Produces the value for an id that computeIfAbsent did not find; it declares the same checked
     * exceptions that computeIfAbsent throws.
     */
    Serializable compute(MetadataStorageId metadataStorageId) throws MetadataResolvingException, ConnectionException;
  }
}

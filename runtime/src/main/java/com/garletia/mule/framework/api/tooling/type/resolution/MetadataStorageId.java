package com.garletia.mule.framework.api.tooling.type.resolution;

import java.io.Serializable;

import org.mule.api.annotation.NoImplement;

/**
 * Identifier of a metadata resolution given a component. Each key belongs to a
 * {@link  #getGroup()}.
 */
@NoImplement
public interface MetadataStorageId extends Serializable {

  /**
   * Group name that MetadataStorage.evictGroup matches on, so related ids can be evicted together.
   */
  String getGroup();
}

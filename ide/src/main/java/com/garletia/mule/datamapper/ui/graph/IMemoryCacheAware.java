/*
 * A boolean in-memory cache setting with a setter and an is-getter.
 */
package com.garletia.mule.datamapper.ui.graph;

public interface IMemoryCacheAware {

  public void setInMemoryCache(boolean cacheOn);

  public boolean isInMemoryCache();

}

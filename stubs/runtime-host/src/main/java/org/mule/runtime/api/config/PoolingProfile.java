// Stand-in for the runtime host type org.mule.runtime.api.config.PoolingProfile: called members only.
package org.mule.runtime.api.config;

public class PoolingProfile {
  private final int maxActive;
  private final int maxIdle;
  private final int minEvictionMillis;
  public PoolingProfile(int maxActive, int maxIdle, int minEvictionMillis) {
    this.maxActive = maxActive;
    this.maxIdle = maxIdle;
    this.minEvictionMillis = minEvictionMillis;
  }
  public int getMaxActive() { return maxActive; }
  public int getMaxIdle() { return maxIdle; }
  public int getMinEvictionMillis() { return minEvictionMillis; }
}

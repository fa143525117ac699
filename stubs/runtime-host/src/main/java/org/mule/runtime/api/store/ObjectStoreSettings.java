// Stand-in for the runtime host type org.mule.runtime.api.store.ObjectStoreSettings: called members only.
package org.mule.runtime.api.store;

public final class ObjectStoreSettings {
  private final boolean persistent;
  private final Integer maxEntries;
  private final Long entryTtl;
  private final Long expirationInterval;
  private ObjectStoreSettings(boolean persistent, Integer maxEntries, Long entryTtl, Long expirationInterval) {
    this.persistent = persistent;
    this.maxEntries = maxEntries;
    this.entryTtl = entryTtl;
    this.expirationInterval = expirationInterval;
  }
  public static Builder builder() { return new Builder(); }
  public boolean isPersistent() { return persistent; }
  /**
   * Unset, this and the TTL come back null here; the host's settings return them as an empty
   * Optional.
   */
  public Integer getMaxEntries() { return maxEntries; }
  public Long getEntryTTL() { return entryTtl; }
  public Long getExpirationInterval() { return expirationInterval; }
  public static final class Builder {
    private boolean persistent;
    private Integer maxEntries;
    private Long entryTtl;
    private Long expirationInterval;
    public Builder persistent(boolean persistent) { this.persistent = persistent; return this; }
    public Builder maxEntries(Integer maxEntries) { this.maxEntries = maxEntries; return this; }
    public Builder entryTtl(Long entryTtl) { this.entryTtl = entryTtl; return this; }
    public Builder expirationInterval(Long expirationInterval) { this.expirationInterval = expirationInterval; return this; }
    public ObjectStoreSettings build() { return new ObjectStoreSettings(persistent, maxEntries, entryTtl, expirationInterval); }
  }
  /** A persistent store the app manages itself (no size limit, no expiry). */
  public static ObjectStoreSettings unmanagedPersistent() { return builder().persistent(true).build(); }
}

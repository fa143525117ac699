package com.garletia.mule.runtime.gw.api.contract;

import com.garletia.mule.runtime.gw.api.contract.tier.Tier;

import java.io.Serializable;
import java.util.Arrays;
import java.util.Objects;

/**
 * A service level of an API, identified by its id, with its rate-limit tiers.
 */
public class Sla implements Serializable {

  private static final long serialVersionUID = 1L;

  private final Integer id;
  /**
   * Kept as given: changing this array later changes equals and hashCode.
   */
  private final Tier[] tiers;

  public Sla(Integer id, Tier[] tiers) {
    this.id = id;
    this.tiers = tiers;
  }

  public Integer id() {
    return id;
  }

  public Tier[] tiers() {
    return tiers;
  }

  @Override
  public boolean equals(Object o) {
    // The class check keeps NoSla from ever equalling Sla(null, new Tier[0]).
    return o instanceof Sla && o.getClass() == getClass() && Objects.equals(id, ((Sla) o).id)
        && Arrays.equals(tiers, ((Sla) o).tiers);
  }

  @Override
  public int hashCode() {
    // Hashes the array's contents, matching Arrays.equals in equals.
    return Objects.hash(id, Arrays.hashCode(tiers));
  }

  @Override
  public String toString() {
    return "Sla{id=" + id + ", tiers=" + Arrays.toString(tiers) + "}";
  }
}

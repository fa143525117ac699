/*
 * Chooses the updater for an edited field from the root expression of its field path: payload,
 * vars or attributes.
 */
package com.garletia.mule.debugger.util;

import com.garletia.mule.debugger.dto.FieldPath;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;

public class UpdaterUtils {
  /**
   * Holds suppliers rather than instances, so each lookup builds a new updater.
   */
  private static final Map<String, Supplier<FieldUpdater>>
      FIELD_UPDATER_SUPPLIER;

  static {
    Map<String, Supplier<FieldUpdater>> fieldUpdaters = new HashMap<>();

    fieldUpdaters.put("payload", PayloadUpdater::new);
    fieldUpdaters.put("vars", VariableUpdater::new);
    fieldUpdaters.put("attributes", AttributeUpdater::new);

    // Read-only after static initialization, so lookups cannot change the mapping.
    FIELD_UPDATER_SUPPLIER = Collections.unmodifiableMap(fieldUpdaters);
  }

  private UpdaterUtils() {
    throw new IllegalStateException("Not meant to be instanciated");
  }

  /**
   * For example, a path rooted at "vars" returns a new VariableUpdater, and a root of "foo"
   * returns the default no-op updater.
   */
  public static FieldUpdater getUpdaterFor(FieldPath fieldPath) {
    String rootExpression = fieldPath.getRootExpression();

    // Unknown roots get an updater that does nothing
    return FIELD_UPDATER_SUPPLIER
        .getOrDefault(rootExpression, () -> new FieldUpdater() {})
        .get();
  }
}

package com.garletia.mule.framework.api.tooling.icon;

import java.util.Map;
import java.util.Optional;

import org.mule.api.annotation.NoImplement;

/**
 * A {@link IconsResult} returns data of an extension's icons
 */
@NoImplement
public interface IconsResult {

  /**
   * @return the current extension icon
   */
  Optional<byte[]> getExtensionIcon();

  /**
   * @return a map with the icons for each module by name
   */
  Map<String, byte[]> getAdditionalIcons();
}

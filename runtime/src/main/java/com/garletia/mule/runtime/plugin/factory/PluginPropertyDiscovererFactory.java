package com.garletia.mule.runtime.plugin.factory;

import com.garletia.mule.runtime.module.plugin.api.MulePlugin;

public interface PluginPropertyDiscovererFactory {

  PluginPropertyDiscoverer create(MulePlugin plugin);
}

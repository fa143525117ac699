/*
 * Class loader for plugin code on top of Mule's fine-grained control loader, taking URLs, a parent
 * and an override set that defaults to empty.
 */
package com.garletia.mule.plugin.classloader;

import java.net.URL;
import java.util.Collections;
import java.util.Set;

import org.mule.module.launcher.FineGrainedControlClassLoader;

public class PluginClassLoader extends FineGrainedControlClassLoader
{
	/**
	 * Marks the loader parallel capable, so concurrent loads lock per class name instead of on the
	 * whole loader.
	 */
	static
	{
		registerAsParallelCapable();
	}

	public PluginClassLoader(ClassLoader parent, URL[] urls)
	{
		this(parent, urls, Collections.<String>emptySet());
	}

	public PluginClassLoader(ClassLoader parent, URL[] urls, Set<String> overrides)
	{
		super(urls, parent, overrides);
	}
}

/*
 * Predicate that decides, by class name, whether a class is accepted.
 */
package com.garletia.mule.plugin.classloader;

public interface ClassLoaderFilter
{
	boolean accepts(String className);
}

/*
 * Lets a plugin expose a REST resource, typed only as Object.
 */
package com.garletia.mule.plugin.processor.rest;

public interface RestResourceProvider
{

    Object getRestResource();

}

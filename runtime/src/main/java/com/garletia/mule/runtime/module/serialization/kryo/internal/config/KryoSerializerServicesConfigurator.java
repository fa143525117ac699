/*
 * Registers the Kryo object serializer class with the customization service under the name
 * kryo.serializer, with true as the third argument.
 */
package com.garletia.mule.runtime.module.serialization.kryo.internal.config;

import com.garletia.mule.runtime.module.serialization.kryo.internal.KryoObjectSerializer;

import org.mule.runtime.api.config.custom.CustomizationService;
import org.mule.runtime.api.config.custom.ServiceConfigurator;

public class KryoSerializerServicesConfigurator implements ServiceConfigurator {

  @Override
  public void configure(CustomizationService customizationService) {
    customizationService.registerCustomServiceClass("kryo.serializer", KryoObjectSerializer.class, true);
  }

}

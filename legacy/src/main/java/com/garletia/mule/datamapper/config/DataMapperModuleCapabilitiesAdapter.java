/*
 * Extends the module so it reports the lifecycle capability to Mule and denies every other
 * capability.
 */
package com.garletia.mule.datamapper.config;

import com.garletia.mule.datamapper.DataMapperModule;

import org.mule.api.Capabilities;
import org.mule.api.Capability;

public class DataMapperModuleCapabilitiesAdapter extends DataMapperModule implements Capabilities {

	@Override
	public boolean isCapableOf(Capability capability) {
		if (capability == Capability.LIFECYCLE_CAPABLE) {
			return true;
		} else {
			return false;
		}
	}
}

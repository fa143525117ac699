package com.garletia.mule.throttling.v2.memory.access.key;

import java.io.Serializable;

// Type to mark Keys
public interface Key extends Serializable {
}

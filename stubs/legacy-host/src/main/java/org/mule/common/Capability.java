// Stand-in for the older-generation host's DataSense API (org.mule.common.*): called members only.
package org.mule.common;

public interface Capability {
}

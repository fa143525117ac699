// Stand-in for the older-generation host's org.mule.module.reboot.EEMuleContainerBootstrap: called members only.
package org.mule.module.reboot;

/** The container's start class. The stand-in answers no: no evaluation mode, no bypass of the license check. */
public class EEMuleContainerBootstrap {
    public static boolean isEval() { return false; }
    public static boolean isBypassLicenseCheck() { return false; }
}

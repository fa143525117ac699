// Stand-in for the older-generation host's DataSense API (org.mule.common.*): called members only.
package org.mule.common;

/** A version "major.minor.revision[-suffix]"; atLeast compares all three numbers, atLeastBase ignores the suffix too. */
public class MuleVersion {
    private final int[] parts = new int[3];
    private final String version;

    public MuleVersion(String version) {
        this.version = version;
        String[] numbers = version.split("-")[0].split("\\.");
        for (int i = 0; i < Math.min(3, numbers.length); i++) parts[i] = Integer.parseInt(numbers[i]);
    }

    public boolean atLeast(String other) {
        MuleVersion o = new MuleVersion(other);
        for (int i = 0; i < 3; i++) {
            if (parts[i] != o.parts[i]) return parts[i] > o.parts[i];
        }
        return true;
    }

    public boolean atLeastBase(String other) { return atLeast(other); }

    public String toString() { return version; }
}

package com.garletia.mule.transport.hl7.util;

import java.util.Comparator;

/**
 * Orders HL7 version strings ("2.3", "2.3.1", "2.5") part by part as numbers; a missing part counts as 0.
 */
public class VersionComparator implements Comparator<String>
{
    @Override
    public int compare(String version1, String version2)
    {
        // Parts must be plain integers: a part such as "5a" makes Integer.parseInt throw
        // NumberFormatException. For example, "2.3" and "2.3.0" compare equal.
        String[] parts1 = version1.split("\\.");
        String[] parts2 = version2.split("\\.");
        for (int i = 0; i < Math.max(parts1.length, parts2.length); i++)
        {
            int part1 = i < parts1.length ? Integer.parseInt(parts1[i]) : 0;
            int part2 = i < parts2.length ? Integer.parseInt(parts2[i]) : 0;
            if (part1 != part2)
            {
                return part1 < part2 ? -1 : 1;
            }
        }
        return 0;
    }
}

// Stand-in for the older-generation host's org.mule.tck.junit4.rule.SystemProperty: called members only.
package org.mule.tck.junit4.rule;

import org.junit.rules.ExternalResource;

/** Sets a system property for a test and restores the old value after it. */
public class SystemProperty extends ExternalResource {
    private final String name;
    private final String value;
    private String oldValue;
    public SystemProperty(String name, String value) { this.name = name; this.value = value; }
    @Override protected void before() { oldValue = System.setProperty(name, value); }
    @Override protected void after() { if (oldValue == null) System.clearProperty(name); else System.setProperty(name, oldValue); }
    public String getName() { return name; }
    public String getValue() { return value; }
}

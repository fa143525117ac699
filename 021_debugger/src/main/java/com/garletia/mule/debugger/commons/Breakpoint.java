/*
 * Value object for one breakpoint: a required path and application name, plus an optional
 * condition and an optional sub-path. The shorter constructors fill the missing values with null
 * and pass them to the four-argument constructor, which does the null checks. The sub-path decides
 * the reported BreakpointType. The class has no setters. equals and hashCode compare the same four
 * fields, so the objects work as keys in hash-based collections.
 */
package com.garletia.mule.debugger.commons;

import java.io.Serializable;

public class Breakpoint implements Serializable
{
    private static final long serialVersionUID = -3209972216195659237L;

    private String path;

    private String condition;

    private String applicationName;

    private String subPath;

    /**
     * Passes a null internal position, so breakpoints built this way report MULE_FLOW.
     */
    public Breakpoint(String path, String condition, String applicationName)
    {
        this(path, null, condition, applicationName);
    }

    /**
     * Only path and applicationName are checked. Condition and internalPosition may be null, and
     * internalPosition is stored as subPath.
     */
    public Breakpoint(String path, String internalPosition, String condition,
                      String applicationName)
    {
        // Safe check
        if (path == null)
        {
            throw new IllegalArgumentException("Path argument can not be null");
        }
        else if (applicationName == null)
        {
            throw new IllegalArgumentException(
                "Application Name argument can not be null");
        }

        this.path = path;
        this.condition = condition;
        this.applicationName = applicationName;
        this.subPath = internalPosition;
    }

    /**
     * Creates a flow-level breakpoint with no condition.
     */
    public Breakpoint(String path, String applicationName)
    {
        this(path, null, applicationName);
    }

    public String getPath()
    {
        return path;
    }

    /**
     * The type depends only on whether subPath is null. Any non-null internal position, even an
     * empty string, gives INNER_MESSAGE_PROCESSOR.
     */
    public BreakpointType getType()
    {
        return subPath == null ? BreakpointType.MULE_FLOW
                : BreakpointType.INNER_MESSAGE_PROCESSOR;
    }

    public String getSubPath()
    {
        return subPath;
    }

    public String getCondition()
    {
        return condition;
    }

    /**
     * A condition of "   " trims to length 0 and so returns false. equals still treats "   " and
     * null as different conditions.
     */
    public boolean hasCondition()
    {
        String condition = getCondition();
        return condition != null && condition.trim().length() > 0;
    }

    public String getApplicationName()
    {
        return applicationName;
    }

    @Override
    public boolean equals(Object o)
    {
        if (this == o)
        {
            return true;
        }
        if (o == null || getClass() != o.getClass())
        {
            return false;
        }

        Breakpoint that = (Breakpoint) o;

        // path and applicationName are dereferenced without null checks, because the constructor
        // rejects null for both.
        if (!path.equals(that.path))
        {
            return false;
        }
        if (condition != null ? !condition
            .equals(that.condition) : that.condition != null)
        {
            return false;
        }
        if (!applicationName.equals(that.applicationName))
        {
            return false;
        }
        return subPath != null ? subPath
            .equals(that.subPath) : that.subPath == null;

    }

    @Override
    public int hashCode()
    {
        // Combines the same fields as equals with the usual multiplier of 31. A null condition or
        // subPath adds 0, so equal objects always get equal hashes.
        int result = path.hashCode();
        result = 31 * result + (condition != null ? condition.hashCode() : 0);
        result = 31 * result + applicationName.hashCode();
        result = 31 * result + (subPath != null ? subPath.hashCode() : 0);
        return result;
    }
}

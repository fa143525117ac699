/*
 * Immutable, serializable description of a breakpoint: a path and an application name, both
 * required, plus an optional condition. The main constructor rejects a null path or application
 * name, so equals and hashCode can dereference both without checks. Identity rests on path and
 * application alone, so two breakpoints that differ only in their condition are equal and have the
 * same hash.
 */
package com.garletia.mule.debugger.dto;

import java.io.Serializable;

public class Breakpoint implements Serializable
{

    private static final long serialVersionUID = -3209972216195659237L;
    private final String path;
    private final String condition;
    private final String applicationName;

    public Breakpoint(String path, String condition, String applicationName)
    {
        if (path == null)
        {
            throw new IllegalArgumentException("Path argument can not be null");
        }
        if (applicationName == null)
        {
            throw new IllegalArgumentException("Application Name argument can not be null");
        }
        this.path = path;
        this.condition = condition;
        this.applicationName = applicationName;
    }

    /**
     * Unconditional breakpoint; the null condition makes hasCondition return false.
     */
    public Breakpoint(String path, String applicationName)
    {

        this(path, null, applicationName);
    }

    public String getPath()
    {
        return path;
    }

    public String getCondition()
    {
        return condition;
    }

    public boolean hasCondition()
    {
        // Blank conditions count as absent: "  " trims to length zero, so this returns false just
        // as it does for null.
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

        if (!path.equals(that.path))
        {
            return false;
        }
        return applicationName.equals(that.applicationName);

    }

    @Override
    public int hashCode()
    {
        int result = path.hashCode();
        result = 31 * result + applicationName.hashCode();
        return result;
    }

}

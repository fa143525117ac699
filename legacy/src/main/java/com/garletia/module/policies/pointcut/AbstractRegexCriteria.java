package com.garletia.module.policies.pointcut;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * A criterion that selects by matching a name against its regular expression (the whole name
 * must match).
 */
public abstract class AbstractRegexCriteria implements Criteria
{
    private String regex;
    private Pattern pattern;

    public String getRegex()
    {
        return regex;
    }

    public void setRegex(String regex)
    {
        this.regex = regex;
        // The pattern is compiled once, here. An invalid regex throws PatternSyntaxException at
        // set time, and a null regex throws as well.
        this.pattern = Pattern.compile(regex);
    }

    protected boolean matches(String value)
    {
        // A null name never matches. matches() needs the whole value to match, not just a part of
        // it.
        return value != null && pattern.matcher(value).matches();
    }

    @Override
    public String getPassiveIdentifier()
    {
        return regex;
    }

    @Override
    public void accept(CriteriaVisitor visitor)
    {
        visitor.visit(this);
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality needs the exact same class, so two subclasses with the same regex stay distinct
        // criteria.
        return o != null && o.getClass() == getClass() && Objects.equals(regex, ((AbstractRegexCriteria) o).regex);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(getClass(), regex);
    }
}

package com.garletia.module.policies.config.spring;

import com.garletia.module.policies.AbstractPolicyElement;
import com.garletia.module.policies.After;
import com.garletia.module.policies.AfterException;
import com.garletia.module.policies.Before;
import com.garletia.module.policies.BeforeException;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.config.AbstractFactoryBean;

/**
 * Makes a policy's before, after, before-exception or after-exception element (named by
 * policyElement) from the names of its message processors, kept in order in a list of the target
 * list class.
 */
public class PolicyElementFactoryBean extends AbstractFactoryBean<AbstractPolicyElement>
{
    private List<String> sourceList;
    /**
     * Defaults to ArrayList. Any List class with a no-argument constructor can be set.
     */
    private Class<? extends List> targetListClass = ArrayList.class;
    private Integer order;
    private String policyElement;

    public void setSourceList(List<String> sourceList)
    {
        this.sourceList = sourceList;
    }

    public void setTargetListClass(Class<? extends List> targetListClass)
    {
        this.targetListClass = targetListClass;
    }

    public void setOrder(Integer order)
    {
        this.order = order;
    }

    public void setPolicyElement(String policyElement)
    {
        this.policyElement = policyElement;
    }

    /**
     * The element's own class, so a lookup by element type finds it.
     */
    @Override
    public Class<?> getObjectType()
    {
        // Compared with DefaultPolicyRegistry's names. An unknown or null name gives the common
        // base type.
        if (DefaultPolicyRegistry.BEFORE.equals(policyElement))
        {
            return Before.class;
        }
        if (DefaultPolicyRegistry.AFTER.equals(policyElement))
        {
            return After.class;
        }
        if (DefaultPolicyRegistry.BEFORE_EXCEPTION.equals(policyElement))
        {
            return BeforeException.class;
        }
        if (DefaultPolicyRegistry.AFTER_EXCEPTION.equals(policyElement))
        {
            return AfterException.class;
        }
        return AbstractPolicyElement.class;
    }

    @Override
    @SuppressWarnings("unchecked")
    protected AbstractPolicyElement createInstance()
    {
        // A new list of the configured class, filled in source order, so each element gets its own
        // list of names.
        List<String> names = BeanUtils.instantiateClass(targetListClass);
        names.addAll(sourceList);
        // The kind is taken from getObjectType, so the declared type and the instance made always
        // agree.
        Class<?> type = getObjectType();
        if (type == Before.class)
        {
            return new Before(order, names);
        }
        if (type == After.class)
        {
            return new After(order, names);
        }
        // Exception elements take no order.
        if (type == BeforeException.class)
        {
            return new BeforeException(names);
        }
        if (type == AfterException.class)
        {
            return new AfterException(names);
        }
        // Reached when policyElement names none of the four elements.
        throw new IllegalArgumentException("Unknown policy element " + policyElement);
    }
}

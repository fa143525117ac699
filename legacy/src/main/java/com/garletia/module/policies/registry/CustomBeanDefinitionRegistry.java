package com.garletia.module.policies.registry;

import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;

public class CustomBeanDefinitionRegistry extends DefaultListableBeanFactory {

    /**
     * Creates an instance.
     * <p/>
     * The underlying {@link DefaultListableBeanFactory} is customized to not allow bean definition overriding.
     */
    public CustomBeanDefinitionRegistry() {
        // A second definition registered under an existing bean name fails instead of replacing
        // the first one.
        setAllowBeanDefinitionOverriding(false);
    }

    /**
     * Looks up a bean in the registry.
     *
     * @param name id of the object to lookup
     * @return the found object or <code>null</code> if not found
     */
    public Object getOptionalBean(String name) {
        // Only a missing definition becomes null; other failures while creating the bean still
        // propagate to the caller.
        try {
            return super.getBean(name);
        } catch (NoSuchBeanDefinitionException e) {
            return null;
        }
    }
}

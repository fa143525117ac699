/*
 * Supplies each PointcutAware bean, before its initialization, with the Pointcut beans known to
 * the given bean factory at that moment. All other beans pass through unchanged, and nothing is
 * done after initialization.
 */
package com.garletia.module.policies.config.postprocessors;

import com.garletia.module.policies.pointcut.Pointcut;
import com.garletia.module.policies.pointcut.PointcutAware;

import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;

/**
 * Spring bean post processor that sets the pointcuts on beans
 * that are {@link com.garletia.module.policies.pointcut.PointcutAware}
 */
public class PointcutAwarePostProcessor implements BeanPostProcessor {

    private final ConfigurableListableBeanFactory beanFactory;

    public PointcutAwarePostProcessor(ConfigurableListableBeanFactory beanFactory)
    {
        this.beanFactory = beanFactory;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException {
        if (bean instanceof PointcutAware)
        {
            ((PointcutAware) bean).setPointcuts(beanFactory.getBeansOfType(Pointcut.class).values());
        }
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException {
        return bean;
    }
}

/*
 * Hands one MapDB database, given at construction, to every bean that implements DataAware as
 * Spring processes it. All other beans pass through unchanged, and nothing is done after
 * initialization.
 */
package com.garletia.module.policies.config.postprocessors;

import com.garletia.module.policies.data.DataAware;

import org.mapdb.DB;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;

/**
 * Spring bean post processor that sets the database on beans
 * that are {@link com.garletia.module.policies.data.DataAware}
 */
public class DataAwarePostProcessor implements BeanPostProcessor
{

    private final DB database;

    public DataAwarePostProcessor(DB database)
    {
        this.database = database;
    }

    @Override
    public Object postProcessBeforeInitialization(Object bean, String beanName) throws BeansException
    {
        // Setting it before initialization means the bean's init callbacks can already use the
        // database; every DataAware bean receives the same instance.
        if (bean instanceof DataAware)
        {
            ((DataAware) bean).setDatabase(database);
        }
        return bean;
    }

    @Override
    public Object postProcessAfterInitialization(Object bean, String beanName) throws BeansException
    {
        return bean;
    }
}

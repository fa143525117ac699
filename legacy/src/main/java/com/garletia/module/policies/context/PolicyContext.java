/*
 * Mule artifact context for one policy. It reads the policy XML through
 * PolicyDefinitionDocumentReader, so data elements in the policy namespace yield no beans, and
 * adds two bean post-processors to its bean factory: one built from the factory itself and one
 * built from the policy's database, which may be null.
 */
package com.garletia.module.policies.context;

import com.garletia.module.policies.config.postprocessors.DataAwarePostProcessor;
import com.garletia.module.policies.config.postprocessors.PointcutAwarePostProcessor;

import org.mapdb.DB;
import org.mule.api.MuleContext;
import org.mule.config.ConfigResource;
import org.mule.config.spring.MissingParserProblemReporter;
import org.mule.config.spring.MuleArtifactContext;
import org.mule.config.spring.OptionalObjectsController;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionReader;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;

public class PolicyContext extends MuleArtifactContext
{

    /**
     * Handed unchanged to DataAwarePostProcessor; null when the policy has no data.
     */
    private final DB database;

    public PolicyContext(MuleContext muleContext, ConfigResource[] configResources, DB database,
            OptionalObjectsController optionalObjectsController) throws BeansException
    {
        super(muleContext, configResources, optionalObjectsController);
        this.database = database;
    }

    @Override
    protected void prepareBeanFactory(ConfigurableListableBeanFactory beanFactory)
    {
        // Mule's own preparation runs first; PointcutAwarePostProcessor is then added before
        // DataAwarePostProcessor, and Spring applies added post-processors in that order to each
        // bean.
        super.prepareBeanFactory(beanFactory);
        beanFactory.addBeanPostProcessor(new PointcutAwarePostProcessor(beanFactory));
        beanFactory.addBeanPostProcessor(new DataAwarePostProcessor(database));
    }

    @Override
    protected BeanDefinitionReader createBeanDefinitionReader(DefaultListableBeanFactory beanFactory)
    {
        // Spring instantiates the document reader class per document, so
        // PolicyDefinitionDocumentReader needs a no-argument constructor; the loader and problem
        // reporter come from Mule.
        XmlBeanDefinitionReader beanDefinitionReader = new XmlBeanDefinitionReader(beanFactory);
        beanDefinitionReader.setDocumentLoader(createLoader());
        beanDefinitionReader.setDocumentReaderClass(PolicyDefinitionDocumentReader.class);
        beanDefinitionReader.setProblemReporter(new MissingParserProblemReporter());
        return beanDefinitionReader;
    }

}

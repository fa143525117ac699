// Stand-in for the older-generation host's org.mule.config.spring.MuleArtifactContext: the Spring context of an
// artifact's configuration resources, read (without schema validation) by the host's document reader; beans may ask
// for the application's MuleContext.
package org.mule.config.spring;

import java.io.IOException;
import javax.xml.parsers.DocumentBuilderFactory;
import org.mule.api.MuleContext;
import org.mule.config.ConfigResource;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionReader;
import org.springframework.beans.factory.support.DefaultListableBeanFactory;
import org.springframework.beans.factory.xml.DocumentLoader;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.context.support.AbstractRefreshableApplicationContext;
import org.springframework.core.io.ByteArrayResource;

public class MuleArtifactContext extends AbstractRefreshableApplicationContext {
    protected final MuleContext muleContext;
    private final ConfigResource[] configResources;

    public MuleArtifactContext(MuleContext muleContext, ConfigResource[] configResources, OptionalObjectsController optionalObjectsController) {
        this.muleContext = muleContext;
        this.configResources = configResources;
    }

    @Override
    protected void prepareBeanFactory(ConfigurableListableBeanFactory beanFactory) {
        super.prepareBeanFactory(beanFactory);
        beanFactory.registerResolvableDependency(MuleContext.class, muleContext);
    }

    @Override
    protected void loadBeanDefinitions(DefaultListableBeanFactory beanFactory) throws IOException {
        BeanDefinitionReader reader = createBeanDefinitionReader(beanFactory);
        for (ConfigResource resource : configResources) {
            try (java.io.InputStream in = resource.getInputStream()) {
                reader.loadBeanDefinitions(new ByteArrayResource(in.readAllBytes(), resource.getResourceName()));
            }
        }
    }

    protected BeanDefinitionReader createBeanDefinitionReader(DefaultListableBeanFactory beanFactory) {
        XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(beanFactory);
        reader.setDocumentLoader(createLoader());
        reader.setDocumentReaderClass(MuleBeanDefinitionDocumentReader.class);
        reader.setProblemReporter(new MissingParserProblemReporter());
        return reader;
    }

    /** Namespace-aware, not validating: this host ships no schemas. */
    protected DocumentLoader createLoader() {
        // Only the input source is used here: the given entity resolver, error handler, validation
        // mode and namespace flag are ignored, whereas Spring's default loader applies them.
        return (inputSource, entityResolver, errorHandler, validationMode, namespaceAware) -> {
            DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setNamespaceAware(true);
            return factory.newDocumentBuilder().parse(inputSource);
        };
    }
}

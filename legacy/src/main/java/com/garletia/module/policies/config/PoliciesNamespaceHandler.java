/*
 * Namespace handler that maps policy XML elements to their parsers and turns the root policy
 * element's attributes into top-level registry beans. init binds the four processor-list blocks,
 * the pointcut with its endpoint, app and resource criteria, data, and the raml trait and security
 * scheme parsers. parse intercepts the policy element: it renames the node to mule in the policy
 * namespace and registers online, requiresContracts and, when present, id, policyName and order as
 * beans. It then delegates every element to the base handler.
 */
package com.garletia.module.policies.config;

import com.garletia.module.policies.pointcut.App;
import com.garletia.module.policies.pointcut.GatewayMessageSourceCriteria;

import org.mule.config.spring.handlers.AbstractMuleNamespaceHandler;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.xml.ParserContext;
import org.w3c.dom.Element;

public class PoliciesNamespaceHandler extends AbstractMuleNamespaceHandler
{
    @Override
    public void init()
    {
        // These elements get no parser of their own; policy's attributes are handled in parse
        // below.
        registerIgnoredElement("policy");
        registerIgnoredElement("mule");
        registerIgnoredElement("description");

        // One parser instance per block kind, each told its element name so the resulting bean
        // records which kind it is.
        registerBeanDefinitionParser("before", new MessageProcessorListDefinitionParser("before"));
        registerBeanDefinitionParser("after", new MessageProcessorListDefinitionParser("after"));
        registerBeanDefinitionParser("before-exception", new MessageProcessorListDefinitionParser("before-exception"));
        registerBeanDefinitionParser("after-exception", new MessageProcessorListDefinitionParser("after-exception"));

        registerBeanDefinitionParser("pointcut", new PointcutDefinitionParser());
        registerBeanDefinitionParser("endpoint", new RegexCriteriaDefinitionParser(GatewayMessageSourceCriteria.class));
        registerBeanDefinitionParser("app", new RegexCriteriaDefinitionParser(App.class));
        registerBeanDefinitionParser("resource", new ResourceCriteriaDefinitionParser());



        registerBeanDefinitionParser("data", new DataDefinitionParser());

        registerBeanDefinitionParser("raml-trait", new TraitDefinitionParser());

        registerBeanDefinitionParser("raml-security-scheme", new SecuritySchemeDefinitionParser());
    }



    @Override
    public BeanDefinition parse(Element element, ParserContext parserContext)
    {
        if (element.getLocalName().equals("policy")) {
            // renameNode may return a different node, so the result replaces element and all later
            // attribute reads use the renamed node.
            element = (Element) element.getOwnerDocument().renameNode(element, "http://www.garletia.org/schema/mule/policy", "mule");
            //Adding online property
            BeanDefinitionBuilder builder = BeanDefinitionBuilder.rootBeanDefinition(Boolean.class);
            // The attribute text is the Boolean constructor argument: online="true" (any case)
            // yields TRUE, and any other text yields FALSE.
            if (element.hasAttribute("online"))
            {
                builder.addConstructorArgValue(element.getAttribute("online"));
            }
            else
            {
                //by default the policy is not online.
                builder.addConstructorArgValue(false);
            }
            // Always registered, with false when the attribute is absent.
            parserContext.getRegistry().registerBeanDefinition("online", builder.getBeanDefinition());

            //Adding requiresContracts property
            BeanDefinitionBuilder contractsBuilder = BeanDefinitionBuilder.rootBeanDefinition(Boolean.class);
            if (element.hasAttribute("requiresContracts"))
            {
                contractsBuilder.addConstructorArgValue(element.getAttribute("requiresContracts"));
            }
            else
            {
                //by default is assumed that the policy doesn't requires contracts.
                contractsBuilder.addConstructorArgValue(false);
            }
            // Like online, this bean is always present and defaults to false.
            parserContext.getRegistry().registerBeanDefinition("requiresContracts", contractsBuilder.getBeanDefinition());

            //Adding policy id
            BeanDefinitionBuilder idBuilder = BeanDefinitionBuilder.rootBeanDefinition(Integer.class);
            // Unlike the two flags, id has no default, so with no attribute no id bean exists.
            // Non-numeric text makes the Integer constructor throw when the bean is created, not
            // here.
            if (element.hasAttribute("id"))
            {
                idBuilder.addConstructorArgValue(element.getAttribute("id"));
                parserContext.getRegistry().registerBeanDefinition("id", idBuilder.getBeanDefinition());
            }

            //Adding policy name
            BeanDefinitionBuilder nameBuilder = BeanDefinitionBuilder.rootBeanDefinition(String.class);
            // policyName and order follow the same rule as id: a bean is registered only when the
            // attribute is present.
            if (element.hasAttribute("policyName"))
            {
                nameBuilder.addConstructorArgValue(element.getAttribute("policyName"));
                parserContext.getRegistry().registerBeanDefinition("policyName", nameBuilder.getBeanDefinition());
            }

            //Adding policy order
            BeanDefinitionBuilder orderBuilder = BeanDefinitionBuilder.rootBeanDefinition(Integer.class);
            if (element.hasAttribute("order"))
            {
                orderBuilder.addConstructorArgValue(element.getAttribute("order"));
                parserContext.getRegistry().registerBeanDefinition("order", orderBuilder.getBeanDefinition());
            }


        }
        // Every element, renamed or not, then goes through the parsers registered in init.
        return super.parse(element, parserContext);
    }


}

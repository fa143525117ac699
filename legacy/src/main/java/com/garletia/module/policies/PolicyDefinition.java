package com.garletia.module.policies;

import com.garletia.module.autodiscovery.utils.ApiKey;
import com.garletia.module.policies.data.DataBeanDefinitionDocumentReader;
import com.garletia.module.policies.pointcut.ApiKeyVisitor;
import com.garletia.module.policies.pointcut.DefaultPointcut;
import com.garletia.module.policies.pointcut.PointcutBeanDefinitionDocumentReader;
import com.garletia.module.policies.registry.CustomBeanDefinitionRegistry;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.mule.construct.Flow;
import org.mule.module.launcher.application.Application;
import org.springframework.beans.factory.xml.BeanDefinitionDocumentReader;
import org.springframework.beans.factory.xml.XmlBeanDefinitionReader;
import org.springframework.core.io.ByteArrayResource;

/**
 * A policy as stored in the policies folder: its file name and XML definition. Parsing reads what
 * the store and the manager decide on (online or offline, id, name, order, whether it requires
 * contracts, its pointcuts and the API they name, its data); a definition that cannot be parsed
 * is invalid.
 */
public class PolicyDefinition implements Serializable
{
    private static final long serialVersionUID = 1L;
    private static final Logger LOGGER = Logger.getLogger(PolicyDefinition.class);

    private final String name;
    private final String definition;
    private boolean valid;
    private boolean online;
    private boolean requiresContracts;
    private Integer id;
    private Integer order;
    private String policyName;
    private ApiKey apiKey;
    private Map<String, Map> data;
    /**
     * Not serialized, so it is null after deserialization, and matches() then parses again.
     */
    private transient List<DefaultPointcut> pointcuts;

    public PolicyDefinition(File file) throws IOException
    {
        this.name = file.getName();
        // Read once as UTF-8. Later changes to the file do not alter this definition or its
        // equality.
        this.definition = FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    /**
     * Reads the policy element and its pointcuts, then its data, each in a pass of its own.
     */
    @SuppressWarnings("unchecked")
    public void parse()
    {
        try
        {
            // First pass: the policy element and its pointcuts. The data pass below reads into a
            // registry of its own.
            CustomBeanDefinitionRegistry policy = read(PointcutBeanDefinitionDocumentReader.class);
            // A missing or non-Boolean value counts as false.
            online = Boolean.TRUE.equals(policy.getOptionalBean("online"));
            requiresContracts = Boolean.TRUE.equals(policy.getOptionalBean("requiresContracts"));
            // A value of another type throws ClassCastException, which the catch below turns into
            // an invalid policy.
            id = (Integer) policy.getOptionalBean("id");
            order = (Integer) policy.getOptionalBean("order");
            policyName = (String) policy.getOptionalBean("policyName");
            pointcuts = new ArrayList<DefaultPointcut>(policy.getBeansOfType(DefaultPointcut.class).values());
            // Only online policies take their API from the pointcuts. Offline ones keep apiKey
            // null.
            if (online)
            {
                ApiKeyVisitor visitor = new ApiKeyVisitor();
                for (DefaultPointcut pointcut : pointcuts)
                {
                    // One visitor goes through every pointcut, so the key comes from the criteria
                    // of all of them.
                    pointcut.applyCriteriaVisitor(visitor);
                }
                apiKey = visitor.getApiKey();
            }
            // Second pass with the data reader. A policy without data leaves data null.
            data = (Map<String, Map>) read(DataBeanDefinitionDocumentReader.class).getOptionalBean("data");
            // Set only after both passes succeeded.
            valid = true;
        }
        catch (RuntimeException e)
        {
            // Failures are logged rather than rethrown. Fields read before the failure keep the
            // values already set.
            LOGGER.error("Policy " + name + " is not valid: " + e.getMessage(), e);
            valid = false;
        }
    }

    private CustomBeanDefinitionRegistry read(Class<? extends BeanDefinitionDocumentReader> documentReader)
    {
        CustomBeanDefinitionRegistry registry = new CustomBeanDefinitionRegistry();
        XmlBeanDefinitionReader reader = new XmlBeanDefinitionReader(registry);
        reader.setDocumentReaderClass(documentReader);
        // No schema validation, so the document reader classes alone decide what is accepted.
        reader.setValidating(false);
        // The file name becomes the resource description, so reader errors name the policy file.
        reader.loadBeanDefinitions(new ByteArrayResource(definition.getBytes(StandardCharsets.UTF_8), name));
        return registry;
    }

    /**
     * Whether the policy's pointcuts select any flow of the application.
     */
    public boolean matches(Application application)
    {
        // Parses lazily, which also covers a deserialized definition whose pointcuts were not
        // kept.
        if (pointcuts == null)
        {
            parse();
        }
        if (!valid)
        {
            return false;
        }
        for (DefaultPointcut pointcut : pointcuts)
        {
            Set<Flow> flows = pointcut.getFlows(application.getMuleContext());
            // A pointcut that gives null or an empty set does not count as a match.
            if (flows != null && !flows.isEmpty())
            {
                return true;
            }
        }
        return false;
    }

    public String getName()
    {
        return name;
    }

    public String getDefinition()
    {
        return definition;
    }

    /**
     * A hash of the definition: a changed definition has another one.
     */
    public String getContentHash()
    {
        try
        {
            StringBuilder hash = new StringBuilder();
            // SHA-256 of the definition's UTF-8 bytes, written as 64 lowercase hex characters (two
            // per byte).
            for (byte b : MessageDigest.getInstance("SHA-256").digest(definition.getBytes(StandardCharsets.UTF_8)))
            {
                hash.append(String.format("%02x", b));
            }
            return hash.toString();
        }
        catch (NoSuchAlgorithmException e)
        {
            // Every Java platform must provide SHA-256, so this is not expected to happen.
            throw new IllegalStateException(e);
        }
    }

    public boolean isValid()
    {
        return valid;
    }

    public boolean isOnline()
    {
        return online;
    }

    public boolean isRequiresContracts()
    {
        return requiresContracts;
    }

    public Integer getId()
    {
        return id;
    }

    public Integer getOrder()
    {
        return order;
    }

    public String getPolicyName()
    {
        return policyName;
    }

    public ApiKey getApiKey()
    {
        return apiKey;
    }

    /**
     * The policy's data collections by name (each a map of item id to item), or null when the
     * policy has no data.
     */
    public Map<String, Map> getData()
    {
        return data;
    }

    @Override
    public boolean equals(Object o)
    {
        // Equality rests on the file name and the text only. Parse results do not count.
        return o instanceof PolicyDefinition && name.equals(((PolicyDefinition) o).name) && definition.equals(((PolicyDefinition) o).definition);
    }

    @Override
    public int hashCode()
    {
        return Objects.hash(name, definition);
    }
}

/*
 * Collects the API name and version from the single API-platform criterion in a criteria tree,
 * ignoring every other node kind.
 */
package com.garletia.module.policies.pointcut;

import com.garletia.module.autodiscovery.utils.ApiKey;

import javax.annotation.Nullable;

import org.apache.log4j.Logger;

/**
 * Retrieves the ApiKey for the pointcut. Logs an error if there is not exactly one API criteria.
 */
public class ApiKeyVisitor implements CriteriaVisitor
{

    private static final Logger LOGGER = Logger.getLogger(ApiKeyVisitor.class);

    private ApiKey apiKey;

    @Override
    public void visit(APIPlatformCriteria apiPlatformCriteria)
    {
        // A second API criterion is logged as an error and then replaces the first, so the last
        // one visited wins.
        if (apiKey != null)
        {
            logError();
        }
        this.apiKey = new ApiKey(apiPlatformCriteria.getApiName(), apiPlatformCriteria.getApiVersion());
    }

    @Override
    public void visit(CompositeCriteria compositeCriteria)
    { //ignore

    }

    @Override
    public void visit(Resource resource)
    { //ignore

    }

    @Override
    public void visit(AbstractRegexCriteria abstractRegexCriteria)
    { //ignore

    }

    @Nullable
    public ApiKey getApiKey()
    {
        // Returns null, after logging, when no API criterion was visited.
        if (apiKey == null)
        {
            logError();
        }
        return apiKey;
    }

    private void logError()
    {
        LOGGER.error("Each online policy pointcut must have only one API criteria");
    }
}

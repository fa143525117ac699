/*
 * Binds an API key to the Mule application and flow that implement it, along with a blocked or
 * unblocked status and an optional HDP path. Policies are added and removed through the
 * application's policy manager. Both operations switch the thread context class loader to the
 * application's artifact class loader while they run.
 */
package com.garletia.mule.runtime.gw.model;

import com.garletia.mule.runtime.gw.api.key.ApiKey;

import java.util.Optional;

import org.mule.runtime.core.api.construct.Flow;
import org.mule.runtime.core.api.policy.PolicyParametrization;
import org.mule.runtime.core.api.util.ClassUtils;
import org.mule.runtime.deployment.model.api.application.Application;
import org.mule.runtime.deployment.model.api.policy.PolicyRegistrationException;
import org.mule.runtime.deployment.model.api.policy.PolicyTemplateDescriptor;

public class ApiImplementation {
    private ApiKey apiKey;
    private Application application;

    private Flow flow;
    private Status status;
    private final String path;
    private boolean isHdp;

    public ApiImplementation(ApiKey apiKey, Application application, Flow flow) {
        // With this constructor the path is null, so getHdpPath is empty and isHdp is false.
        this(apiKey, application, flow, null, false);
    }

    public ApiImplementation(ApiKey apiKey, Application application, Flow flow, String path, boolean isHdp) {
        this.apiKey = apiKey;
        this.application = application;
        this.flow = flow;
        // Every implementation starts unblocked; only blocked() and unblocked() change the status
        // afterwards.
        this.status = Status.UNBLOCKED;
        this.path = path;
        this.isHdp = isHdp;
    }

    public void addPolicy(PolicyTemplateDescriptor templateDescriptor, PolicyParametrization policyParametrization) throws PolicyRegistrationException {
        Thread currentThread = Thread.currentThread();
        ClassLoader originalClassLoader = currentThread.getContextClassLoader();
        // The policy manager resolves classes through the application's class loader. The finally
        // block restores the caller's loader even when registration throws.
        currentThread.setContextClassLoader(getArtifactClassloader());
        try {
            application.getPolicyManager().addPolicy(templateDescriptor, policyParametrization);
        } finally {
            currentThread.setContextClassLoader(originalClassLoader);
        }
    }

    public boolean removePolicy(String policyName) {
        // Same class loader swap, done through ClassUtils.withContextClassLoader; its result is
        // cast back to boolean.
        return (boolean) ClassUtils.withContextClassLoader(getArtifactClassloader(), () -> application.getPolicyManager().removePolicy(policyName));
    }

    public Flow getFlow() {
        return flow;
    }

    public String getArtifactName() {
        return application.getArtifactName();
    }

    public ApiKey getApiKey() {
        return apiKey;
    }

    public ClassLoader getArtifactClassloader() {
        return application.getArtifactClassLoader().getClassLoader();
    }

    public boolean isBlocked() {
        return Status.BLOCKED.equals(status);
    }

    public void blocked() {
        this.status = Status.BLOCKED;
    }
    public void unblocked() { this.status = Status.UNBLOCKED; }

    /**
     * Empty whenever no path was passed, which is what drives the HDP pointcut in policy
     * parametrization.
     */
    public Optional<String> getHdpPath() { return Optional.ofNullable(path);}

    public boolean isHdp() { return isHdp;  }

    public enum Status {
        BLOCKED, UNBLOCKED
    }
}

// Stand-in for the older-generation host's connector kit org.mule.devkit.processor.DevkitBasedMessageProcessor: the
// base of an operation's message processor; process() runs the subclass's doProcess, and findOrCreate finds the
// object the operation runs on (the one set as the config reference, a registry name, or the registry's object of
// the class; created and registered when asked to).
package org.mule.devkit.processor;

import org.mule.api.MessagingException;
import org.mule.api.MuleContext;
import org.mule.api.MuleEvent;
import org.mule.api.MuleException;
import org.mule.api.config.ConfigurationException;
import org.mule.api.context.MuleContextAware;
import org.mule.api.lifecycle.Disposable;
import org.mule.api.lifecycle.Initialisable;
import org.mule.api.lifecycle.Startable;
import org.mule.api.lifecycle.Stoppable;
import org.mule.api.processor.MessageProcessor;
import org.mule.api.registry.RegistrationException;
import org.mule.config.i18n.CoreMessages;

public abstract class DevkitBasedMessageProcessor extends ExpressionEvaluatorSupport
        implements MessageProcessor, MuleContextAware, Initialisable, Startable, Stoppable, Disposable {
    protected final String operationName;
    private Object moduleObject;
    private MuleContext muleContext;

    public DevkitBasedMessageProcessor(String operationName) {
        this.operationName = operationName;
    }

    public MuleEvent process(MuleEvent event) throws MuleException {
        try {
            return doProcess(event);
        } catch (MuleException e) {
            throw e;
        } catch (Exception e) {
            throw new MessagingException(CoreMessages.createStaticMessage("Failed to invoke " + operationName), event, e);
        }
    }

    protected abstract MuleEvent doProcess(MuleEvent event) throws Exception;

    protected Object findOrCreate(Class<?> moduleClass, boolean shouldAutoCreate, MuleEvent event)
            throws IllegalAccessException, InstantiationException, ConfigurationException, RegistrationException {
        Object found = moduleObject;
        if (found instanceof String) {
            Object name = evaluate(muleContext, event, found);
            found = muleContext.getRegistry().lookupObject(String.valueOf(name));
        }
        if (found == null) {
            found = muleContext.getRegistry().lookupObject(moduleClass);
        }
        if (found == null && shouldAutoCreate) {
            try {
                found = moduleClass.getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                throw new InstantiationException(e.toString());
            }
            muleContext.getRegistry().registerObject(moduleClass.getName(), found);
        }
        if (found == null) {
            throw new ConfigurationException(CoreMessages.createStaticMessage("Cannot find object of type " + moduleClass.getName() + " for " + operationName));
        }
        return found;
    }

    public void setModuleObject(Object moduleObject) { this.moduleObject = moduleObject; }

    public void setMuleContext(MuleContext muleContext) { this.muleContext = muleContext; }

    public MuleContext getMuleContext() { return muleContext; }

    public void start() throws MuleException { }

    public void stop() throws MuleException { }

    public void dispose() { }
}

/*
 * Gathers static helpers for the SAP JCo transport: reading endpoint properties or URI parameters,
 * filling JCo Properties with string or "1"/"0" boolean values, building destination names that
 * fit in 128 characters, and managing the process-wide JCo setup. Loading the class runs startup.
 * Startup creates the trace listener and its one-shot flag, and registers the shared data provider
 * singleton with the JCo Environment for both destinations and servers. initialiseJcoTrace needs
 * those two fields to be set. shutdown clears them, unregisters and resets the provider and stops
 * JCo timeout-checker threads, but only when the classloader checks in isShutdown allow it.
 */
package com.garletia.mule.transport.sap.jco3;

import com.google.common.base.Predicate;
import com.google.common.collect.Iterables;
import com.garletia.mule.transport.sap.SapType;
import com.sap.conn.jco.JCo;
import com.sap.conn.jco.ext.Environment;
import com.sap.conn.jco.rt.JCoRuntimeFactory;

import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.security.MessageDigest;
import java.util.Properties;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.mule.api.endpoint.EndpointURI;
import org.mule.api.endpoint.ImmutableEndpoint;
import org.mule.util.Base64;
import org.mule.util.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SapJcoFactory {

    private static final Logger logger = LoggerFactory.getLogger(SapJcoFactory.class);

    /**
     * Replaced by startup and set to null by shutdown; initialiseJcoTrace refuses to run while
     * either this field or the flag below is null.
     */
    protected static SapJcoTraceListener TRACE_LISTENER = new SapJcoTraceListener();
    /**
     * Keeps the trace listener from being added to JCo more than once per startup.
     */
    protected static AtomicBoolean TRACE_LISTENER_INITIALISED = new AtomicBoolean(false);

    protected static final int MAX_JCO_DESTINATION_NAME_LENGTH = 128;
    
    /**
     * Matches only threads whose name is exactly JCoTimeoutChecker, and never a null thread;
     * cleanUpJco uses it to pick the threads to stop.
     */
    private static final Predicate<Thread> JCO_TIMEOUT_CHECKER =  new Predicate<Thread>() {
		
		public boolean apply(java.lang.Thread input) {
			return input != null && input.getName().equals("JCoTimeoutChecker");
		}
	};

    static {
        // Runs when the class is first used, so the data provider is registered and the trace
        // fields exist before any static helper here is called.
        startup();
    }

    protected SapJcoFactory() {}

    protected static void addStringProperty(Properties props, String key, String value) {
        addStringProperty(props, key, value, null);
    }

    /**
     * A non-empty value wins; otherwise a non-empty default is used; if both are null or empty the
     * key is left untouched, so a value already in props stays. Example: value "" with default
     * "00" stores "00".
     */
    protected static void addStringProperty(Properties props, String key, String value, String defaultValue) {
        if (StringUtils.isNotEmpty(value)) {
            props.setProperty(key, value);
        } else if (StringUtils.isNotEmpty(defaultValue)) {
            props.setProperty(key, defaultValue);
        }
    }

    protected static void addObjectPropertyAsString(Properties props, String key, Object value) {
        addObjectPropertyAsString(props, key, value, null);
    }

    /**
     * Null objects become null strings rather than the text "null", so they fall through to the
     * default instead of being stored.
     */
    protected static void addObjectPropertyAsString(Properties props, String key, Object value, Object defaultValue) {
        addStringProperty(props, key, value != null ? String.valueOf(value) : null, defaultValue != null ? String.valueOf(defaultValue) : null);
    }

    protected static void addBooleanProperty(Properties props, String key, boolean value) {
        // Stores JCo-style flags as "1" or "0", never "true"/"false"; getBooleanPropertyValue
        // reads either form back.
        addStringProperty(props, key, value ? "1" : "0", null);
    }

    protected static void addObjectPropertyAsBooleanString(Properties props, String key, Object value) {
        // A null value sets nothing; any non-null value other than "true" in any case, such as
        // "yes" or even "1", is stored as "0".
        if (value != null) {
            addBooleanProperty(props, key, "true".equalsIgnoreCase(value.toString()));
        }
    }

    protected static boolean getBooleanPropertyValue(Properties props, String key) {
        String value = props.getProperty(key);
        // Accepts "true" in any case or "1"; a missing key or any other text, including "0" and
        // "yes", gives false.
        return value != null && ("true".equalsIgnoreCase(value) || "1".equalsIgnoreCase(value));
    }

    protected static int getIntPropertyValue(Properties props, String key) {
        String value = props.getProperty(key);
        // A missing key gives 0; a present but non-numeric value makes Integer.parseInt throw
        // NumberFormatException.
        return value != null ? Integer.parseInt(value) : 0;
    }

    /**
	 * Is the endpoint address well formed but its value is empty ("L://")
	 */
	protected static boolean isEmptyAddress(ImmutableEndpoint endpoint) {

		EndpointURI uri = endpoint.getEndpointURI();
		// True only when the URI host is a valid SAP type and the path is null or blank.
		return SapType.isValidSapType(uri.getHost()) && StringUtils.isBlank(uri.getPath());

	}

	/**
	 * Helper method to get the SAP connection type. If the type is
	 * empty, as in L://, it returns the L part.
	 */

	public static String getTypePropertyOrParameter(final ImmutableEndpoint endpoint) {

		String type = getPropertyOrParameter(endpoint, "type");

		// we don't want blank or null strings
		if (!StringUtils.isBlank(type)){
			return type;
		}

		// Only a missing type falls back to the host; a type that is present but blank, such as "
		// ", skips this branch and yields null.
		if (type == null && SapJcoFactory.isEmptyAddress(endpoint)) {
			return endpoint.getEndpointURI().getHost();
		}

		return null;

	}

	public static String getPropertyOrParameter(final ImmutableEndpoint endpoint, final String key) {
        
        // Endpoint properties take precedence; URI parameters are read only when no property
        // exists under that key.
        Object val = endpoint.getProperty(key);
        if (val == null) {
            try {
                // If the URI or its parameter set is null, the NullPointerException is logged and
                // null is returned instead of being thrown on.
                return endpoint.getEndpointURI().getParams().getProperty(key);
            } catch(NullPointerException ex) {
                logger.error("Propery or parameter is null.",ex);
                return null;
            }
        }
        // Non-string property values are returned in their toString form.
        return val.toString();
    }

    public static boolean getBooleanPropertyOrParameter(final ImmutableEndpoint endpoint, final String key) {
        String val = getPropertyOrParameter(endpoint, key);
        // Boolean.parseBoolean yields true only for "true" in any case; null, "1" and "yes" all
        // give false, unlike getBooleanPropertyValue.
        return Boolean.parseBoolean(val);
    }

    public static Character getCharacterPropertyOrParameter(final ImmutableEndpoint endpoint, final String key) {
        String val = getPropertyOrParameter(endpoint, key);
        if (StringUtils.isNotBlank(val)) {
          // Only the first character is kept and it is not trimmed: "Xyz" gives 'X' and " X" gives
          // a space; null or blank values give null.
          return val.charAt(0);
        }
        return null;
    }

    public static Integer getIntegerPropertyOrParameter(final ImmutableEndpoint endpoint, final String key) {
        String val = getPropertyOrParameter(endpoint, key);
        if (StringUtils.isNotBlank(val)) {
          // Null or blank gives null; non-numeric text such as "12a" makes Integer.valueOf throw
          // NumberFormatException.
          return Integer.valueOf(val);
        }
        return null;
    }

    public static void initialiseJcoTrace(Properties props) {
        // Both fields are null between shutdown and the next startup; in that state the call is
        // logged and ignored.
        if (TRACE_LISTENER_INITIALISED == null || TRACE_LISTENER == null) {
            logger.error("Object not initialized. Need to call startup first.");
            return;
        }
        // compareAndSet is evaluated first, so the first call after startup claims the flag even
        // when its props do not enable tracing, and later calls then never add the listener.
        // Tracing needs jcoTrace or jco.client.trace, plus jcoTraceToLog, each set to "true" or
        // "1".
        if (TRACE_LISTENER_INITIALISED.compareAndSet(false, true) &&
            (getBooleanPropertyValue(props, "jcoTrace") || getBooleanPropertyValue(props, "jco.client.trace")) &&
            getBooleanPropertyValue(props, "jcoTraceToLog")) {
            logger.info("JCo trace redirected to standard log files");

            // adding trace listener
            JCo.addTraceListener(TRACE_LISTENER);

            // if trace level has not been set
            // default it to level 4
            if (System.getProperty("jco.trace_level") == null) {
                JCo.setTrace(4, null);
            }
        }
    }

    protected static String buildClientName(ImmutableEndpoint endpoint, Properties p, String id) {
        
    	// The raw name joins the id, the Mule context id and the endpoint name with dashes; it is
    	// hashed below and used directly only if hashing fails.
    	String destination =  id  + "-" + endpoint.getMuleContext().getConfiguration().getId() + "-" + endpoint.getName();
    	
    	
    	//JCo destination names must be unique and at most 128 characters long
    	String safeDestinationName = destination;
    	
    	try {
			MessageDigest instance = MessageDigest.getInstance("MD5");
			// Identifies the SAP logon; a missing property shows up as the text "null" through
			// string concatenation.
			String descriptor  = p.getProperty("jco.client.user") + "@" + p.getProperty("jco.client.ashost") + ":" + p.getProperty("jco.client.sysnr") + ":" + p.getProperty("jco.client.client"); 
			
			// The postfix depends on the client id, the context id and the endpoint name, so the
			// same endpoint always gives the same suffix. An MD5 digest is 16 bytes, which Base64
			// turns into 24 characters.
			String postfix = Base64.encodeBytes(
					instance.digest(destination.getBytes("UTF-8")));
			
    		// Leaves room for the "?" separator and the 24-character postfix: 128 - (24 + 1) =
    		// 103, so a 150-character descriptor is cut to 103 and the final name is exactly 128
    		// characters.
    		if (descriptor.length() > MAX_JCO_DESTINATION_NAME_LENGTH - (postfix.length() + "?".length())) {
    	    	descriptor = descriptor.substring(0, MAX_JCO_DESTINATION_NAME_LENGTH - (postfix.length() + "?".length()));
    	    }		
    		
    		safeDestinationName = descriptor + "?" + postfix;
    		
		} catch (Exception e) {
			logger.warn("Failed to build client name. Returning default name.", e);
			// Fallback: the unhashed name, cut to its first 128 characters when longer.
			if (safeDestinationName.length() > MAX_JCO_DESTINATION_NAME_LENGTH) {
				safeDestinationName = safeDestinationName.substring(0, MAX_JCO_DESTINATION_NAME_LENGTH);
			}
		}
    	
        return safeDestinationName;
    }

    /**
     * Synchronized so concurrent calls do not interleave the registration checks. Each call
     * creates a fresh listener and flag, so trace setup can run once more. A provider that is
     * already registered, whether this one or another, is left in place and only logged.
     */
    public static synchronized void startup() {
        SapJcoFactory.TRACE_LISTENER = new SapJcoTraceListener();
        SapJcoFactory.TRACE_LISTENER_INITIALISED = new AtomicBoolean(false);

        if (!Environment.isDestinationDataProviderRegistered()) {
            Environment.registerDestinationDataProvider(SapJcoAbstractDataProvider.getInstance());
            logger.info("Destination data provider registered. Implementation class is: {}", SapJcoAbstractDataProvider.getInstance().getClass());
        } else {
            logger.info("There is an existing destination data provider registered.");
        }

        if (!Environment.isServerDataProviderRegistered()) {
            Environment.registerServerDataProvider(SapJcoAbstractDataProvider.getInstance());
            logger.info("Server data provider registered. Implementation class is: {}", SapJcoAbstractDataProvider.getInstance().getClass());
        } else {
            logger.info("There is an existing server data provider registered.");
        }
    }

    /**
     * Despite its name, this decides whether shutdown may tear JCo down. It returns false when the
     * transport, JCo and Environment classes come from different classloaders. It returns true
     * under the mule.studio system property or a Mule application classloader, and false
     * otherwise.
     */
    private static boolean isShutdown() {

        ClassLoader transportClassLoader = SapJcoFactory.class.getClassLoader();
        ClassLoader jcoClassLoader = JCo.class.getClassLoader();
        ClassLoader environmentClassLoader = Environment.class.getClassLoader();

        //The JCo libraries should be loaded by the same classloader as the transport
        if(transportClassLoader!=jcoClassLoader || jcoClassLoader!= environmentClassLoader){
            logger.warn("SAP components located in different classloaders. Mule SAP Transport and JCo libraries should go in the same directory/classloader.");
            logger.debug("Transport classloader: {} - JCo classloader: {} - JCo Environment classloader: {}", new Object[]{transportClassLoader.getClass().getName(), jcoClassLoader.getClass().getName(),environmentClassLoader});
            return false;
        }

        //Avoiding JCo classloader leaks
        if(Boolean.getBoolean("mule.studio")){
            logger.debug("Running inside Studio DataSense classloader. Avoiding JCo classloader leaks.");
            return true;
        }
        if(isApplicationClassloader(transportClassLoader)){
            logger.debug("Running inside Mule ESB application classloader. Avoiding JCo classloader leaks.");
            return true;
        }

        logger.debug("Running with classloader {}.", transportClassLoader.getClass().getName());
        return false;
    }

    private static boolean isApplicationClassloader(ClassLoader transportClassLoader) {
        Class<?> applicationClassLoaderClass;
        boolean result = false;
        try {
            // Looked up by name so the class is needed only at run time; when it is absent the
            // result stays false.
            applicationClassLoaderClass = Class.forName("org.mule.module.launcher.application.ApplicationClassLoader");
            result = applicationClassLoaderClass.isInstance(transportClassLoader);
        } catch (ClassNotFoundException ex) {
            logger.info("Application classloader not found", ex);
        }
        return result;
    }

    /**
     * When isShutdown returns false nothing happens, so the listener, the providers and the JCo
     * threads stay in place.
     */
    public static void shutdown() {
        // do nothing if not complete
        if (isShutdown()) {
            // remove trace listener
            if (TRACE_LISTENER != null) {
                JCo.removeTraceListener(TRACE_LISTENER);
            }

            // Nulling both fields makes initialiseJcoTrace refuse to run until startup is called
            // again.
            TRACE_LISTENER_INITIALISED = null;
            TRACE_LISTENER = null;

            // unregister data provider
            if (Environment.isDestinationDataProviderRegistered()) {
                try {
                    Environment.unregisterDestinationDataProvider(SapJcoAbstractDataProvider.getInstance());
                    logger.info("Destination data provider unregistered. Implementation class is: {}", SapJcoAbstractDataProvider.getInstance().getClass());
                } catch(RuntimeException ex) {
                    logger.error("Could not unregister destination data provider", ex);
                }
            } else {
                logger.info("There is no existing destination data provider registered.");
            }

            if (Environment.isServerDataProviderRegistered()) {
                try {
                    Environment.unregisterServerDataProvider(SapJcoAbstractDataProvider.getInstance());
                    logger.info("Server data provider unregistered. Implementation class is: {}", SapJcoAbstractDataProvider.getInstance().getClass());
                } catch(RuntimeException ex) {
                    logger.error("Could not unregister server data provider", ex);
                }
            } else {
                logger.info("There is no existing server data provider registered.");
            }

            // Reset only after both unregister calls, which pass the current instance.
            SapJcoAbstractDataProvider.resetInstance();
            
            cleanUpJco();
        }
    }

    private static void cleanUpJco() {
		
    	//Stop the JCo timeout checker threads. The target field in java.lang.Thread references a Runnable
    	//that can be stopped by invoking its hidden stop method, so it is accessed/invoked using reflection
		Set<Thread> threadSet = Thread.getAllStackTraces().keySet();
		for (Thread t : Iterables.filter(threadSet, JCO_TIMEOUT_CHECKER)) {
			try {
				// Reads Thread's private target field to reach the Runnable the checker thread
				// runs; a failure for one thread is logged and the loop moves on to the next.
				Field declaredField = Thread.class.getDeclaredField("target");
				declaredField.setAccessible(true);
				Object autoJobRunner = declaredField.get(t);
				// getDeclaredMethod finds stop only when it is declared on the Runnable's own
				// class, not when it is inherited.
				Method method = autoJobRunner.getClass().getDeclaredMethod("stop");
				method.setAccessible(true);
				method.invoke(autoJobRunner);
			} catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException | NoSuchFieldException e) {
				logger.error("Could not stop JCo service", e);
			} 
		}	
		
		//Manually set to null the runtime instance held by JCoRuntimeFactory
		try {
			Field declaredField = JCoRuntimeFactory.class.getDeclaredField("runtime");
			// setFinalStatic clears the final modifier first, so the static runtime reference can
			// be set to null.
			setFinalStatic(declaredField, null);
		} catch (NoSuchFieldException | IllegalAccessException  e) {
			logger.error("Could not clean up JCo runtime singleton", e);
		}
    }

    /**
     * Removes the FINAL bit from the Field object's own modifiers before writing, because
     * Field.set refuses final static fields; the null target passed to field.set selects the
     * static field.
     */
    private static void setFinalStatic(Field field, Object newValue) throws NoSuchFieldException, IllegalAccessException {
    	field.setAccessible(true);

    	Field modifiersField = Field.class.getDeclaredField("modifiers");
    	modifiersField.setAccessible(true);
    	modifiersField.setInt(field, field.getModifiers() & ~Modifier.FINAL);

    	field.set(null, newValue);
    }
}

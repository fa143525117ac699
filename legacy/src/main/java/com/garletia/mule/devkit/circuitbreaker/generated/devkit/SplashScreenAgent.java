package com.garletia.mule.devkit.circuitbreaker.generated.devkit;

/**
 * Contract for printing a startup message and reporting how many extensions are loaded.
 */
public interface SplashScreenAgent {

    /**
     * Splash Message.
     */
    void splash();

    /**
     * Extensions Count.
     * @return Extensions Count.
     */
    int getExtensionsCount();

}

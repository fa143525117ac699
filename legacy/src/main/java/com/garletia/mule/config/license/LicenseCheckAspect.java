/*
 * Runs the embedded license check before any constructor of a NamespaceHandlerSupport subtype
 * executes, so an exception from a failed check propagates out of that constructor call.
 */
package com.garletia.mule.config.license;

import org.aspectj.lang.JoinPoint;
import org.aspectj.lang.annotation.Aspect;
import org.aspectj.lang.annotation.Before;
import org.aspectj.lang.annotation.Pointcut;

@Aspect
public class LicenseCheckAspect {

    @Pointcut("execution(*..NamespaceHandlerSupport+.new())")
    void constructors(){}

    @Before("constructors()")
    public void checkLicense(JoinPoint jp) {
        MuleEmbeddedLicenseCheck.checkLicense();
    }
}

/*
 * Extends the FTP namespace handler so configuration can parse the EEFtpConnector element. A
 * license check runs through LicenseCheckAspect each time a handler is constructed.
 */
package com.garletia.mule.transport.ftp.config;

import com.garletia.mule.config.license.LicenseCheckAspect;
import com.garletia.mule.transport.ftp.EEFtpConnector;

import org.aspectj.lang.Aspects;
import org.aspectj.lang.JoinPoint;
import org.aspectj.runtime.reflect.Factory;
import org.mule.transport.ftp.config.FtpNamespaceHandler;

public class EEFtpNamespaceHandler extends FtpNamespaceHandler
{
	private static JoinPoint.StaticPart constructorStaticPart;

	static
	{
		// The join-point descriptor must exist before any constructor runs, since each constructor
		// passes it to the aspect.
		preClinit();
	}

	public EEFtpNamespaceHandler() 
	{		
		// license check woven in at constructor execution
		JoinPoint point = Factory.makeJP(constructorStaticPart, this, this);
		Aspects.aspectOf(LicenseCheckAspect.class).checkLicense(point);
	}
	
	/**
     * Register a bean definition parser for
     * <code>{@link com.garletia.mule.transport.ftp.EEFtpConnector}</code>.
     */
	@Override
	public void init()
	{
		// The base FTP parsers are registered first, then the parser for this connector class.
		super.init(); 
		registerConnectorDefinitionParser(EEFtpConnector.class);
	}

	private static void preClinit()
	{
		Factory factory = new Factory("EEFtpNamespaceHandler.java", EEFtpNamespaceHandler.class);
		// Built once per class, this descriptor marks constructor execution of this handler for
		// the license aspect.
		constructorStaticPart = factory.makeSJP("constructor-execution",
				factory.makeConstructorSig("1", "com.garletia.mule.transport.ftp.config.EEFtpNamespaceHandler", "", "",
				""), 13);
	}
}

package com.garletia.mule.datamapper.ui.utils;

import groovy.lang.GroovyShell;

import java.io.File;

/**
 * 
 * This class is for wrapping some groovy-lib utils.
 * 
 * 
 */
public class GroovyUtils {
	
	/**
	 * 
	 * This method eval the scripts 
	 * 
	 * @param script
	 * @return
	 * @throws Exception
	 */
	public static Object eval(String script) throws Exception {
		// Each call uses a new shell, so no variables carry over between scripts.
		GroovyShell groovyShell = new GroovyShell();
		Object result = groovyShell.evaluate(script);
		return result;
}
	

	/**
	 * 
	 * This method eval the scripts 
	 * 
	 * @param fileName
	 * @return
	 * @throws Exception
	 */
	public static Object eval(File fileName) throws Exception {
		GroovyShell groovyShell = new GroovyShell();
		Object result = groovyShell.evaluate(fileName);
		return result;
	}
}

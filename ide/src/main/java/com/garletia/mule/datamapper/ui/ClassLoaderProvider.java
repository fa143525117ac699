/*
 * Hands out the class loader that loaded this class, not the thread's context loader.
 */
package com.garletia.mule.datamapper.ui;

import com.tordarel.gui.plugin.engine.AbstractClassLoaderProvider;

public class ClassLoaderProvider extends AbstractClassLoaderProvider {

	@Override
	public ClassLoader getClassLoader() {
		return this.getClass().getClassLoader();
	}

}

package com.garletia.mule.datamapper.ui.example;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.eclipse.core.runtime.adaptor.EclipseStarter;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;

import com.garletia.mule.datamapper.ui.Activator;

/**
 * Does the IDE's part for the data-mapper plug-in: starts an Equinox framework with the platform bundles the
 * plug-in runs on (runtime, extension registry, preferences, jobs, workspace, SWT and JFace), installs the
 * plug-in as a bundle (its plugin.xml from the build, its classes and libraries on the bundle class path) and
 * calls into it. The workspace lies in the given folder.
 */
public final class IdeHost {

	/** Platform bundles started in the framework; every other class path entry joins the plug-in's class path. */
	private static final List<String> PLATFORM = Arrays.asList("org.eclipse.equinox.common", "org.eclipse.equinox.registry",
			"org.eclipse.equinox.preferences", "org.eclipse.equinox.app", "org.eclipse.core.jobs", "org.eclipse.core.runtime",
			"org.eclipse.core.contenttype", "org.eclipse.core.expressions", "org.eclipse.core.filesystem",
			"org.eclipse.core.resources", "org.eclipse.core.commands", "org.eclipse.jface", "org.eclipse.swt",
			"org.eclipse.swt.gtk.linux.x86_64", "org.eclipse.swt.gtk.linux.aarch64", "org.osgi.service.prefs",
			"com.sun.jna", "com.sun.jna.platform", "org.apache.felix.scr", "org.osgi.service.component",
			"org.osgi.util.promise", "org.osgi.util.function");

	private static final List<String> STARTED = Arrays.asList("org.apache.felix.scr", "org.eclipse.equinox.common", "org.eclipse.equinox.registry",
			"org.eclipse.core.runtime");

	public static final String PLUGIN_ID = Activator.PLUGIN_ID;

	private static Bundle plugin;

	private IdeHost() {
	}

	/**
	 * Starts the framework once in a process (SWT starts once in a process), with its workspace and configuration
	 * under the given folder; it stops on stop() or when the process ends.
	 */
	public static synchronized void start(File area) throws Exception {
		// A framework already started in this process is reused. A non-null plugin marks it as
		// running.
		if (plugin != null) {
			return;
		}
		// Under Maven Surefire the tests' class path is in surefire.test.class.path; otherwise the
		// JVM's class path is used.
		String classPath = System.getProperty("surefire.test.class.path", System.getProperty("java.class.path"));
		List<String> bundles = new ArrayList<>();
		List<String> pluginClassPath = new ArrayList<>();
		String pluginXml = null;
		for (String entry : classPath.split(File.pathSeparator)) {
			File file = new File(entry).getAbsoluteFile();
			if (!file.exists()) {
				continue;
			}
			String name = symbolicName(file);
			// org.eclipse.osgi is the framework that EclipseStarter runs from the application
			// class path, so it is not installed as a bundle.
			if (name != null && name.equals("org.eclipse.osgi")) {
				continue;
			}
			if (name != null && PLATFORM.contains(name)) {
				// "reference:" installs the bundle in place, without a copy in the configuration
				// area.
				bundles.add("reference:" + file.toURI() + (STARTED.contains(name) ? "@start" : ""));
			} else {
				// Every entry that is not a platform bundle, including the plug-in's own classes
				// and its libraries, goes on the plug-in's Bundle-ClassPath as an external entry.
				pluginClassPath.add("external:" + file.getPath());
				// The first class path entry holding a plugin.xml supplies the plug-in's
				// extensions.
				if (pluginXml == null && new File(file, "plugin.xml").isFile()) {
					pluginXml = new File(file, "plugin.xml").getPath();
				}
			}
		}
		File bundleDir = new File(area, "plugins/" + PLUGIN_ID);
		new File(bundleDir, "META-INF").mkdirs();
		Files.writeString(new File(bundleDir, "META-INF/MANIFEST.MF").toPath(), manifest(pluginClassPath));
		// REPLACE_EXISTING lets a later run over the same area overwrite the copy.
		Files.copy(Path.of(pluginXml), new File(bundleDir, "plugin.xml").toPath(), StandardCopyOption.REPLACE_EXISTING);

		Map<String, String> properties = new HashMap<>();
		properties.put("osgi.install.area", area.toURI().toString());
		properties.put("osgi.configuration.area", new File(area, "configuration").toURI().toString());
		properties.put("osgi.instance.area", new File(area, "workspace").toURI().toString());
		properties.put("osgi.user.area", new File(area, "user").toURI().toString());
		// Bundle state cached in the configuration area by an earlier run is discarded, so the
		// manifest written above is read again.
		properties.put("osgi.clean", "true");
		// No Eclipse application is run, and the framework stays up after startup returns.
		properties.put("eclipse.ignoreApp", "true");
		properties.put("osgi.noShutdown", "true");
		properties.put("eclipse.consoleLog", "true");
		properties.put("osgi.bundles.defaultStartLevel", "4");
		// The plug-in comes last in the list and is started, so its Activator runs during startup.
		properties.put("osgi.bundles", String.join(",", bundles) + ",reference:" + bundleDir.toURI() + "@start");
		EclipseStarter.setInitialProperties(properties);
		BundleContext context = EclipseStarter.startup(new String[0], null);
		for (Bundle bundle : context.getBundles()) {
			if (PLUGIN_ID.equals(bundle.getSymbolicName())) {
				plugin = bundle;
			}
		}
		// stop is a no-op after an explicit stop, so the hook does nothing then. It is registered
		// before the state check so the framework also stops when the plug-in failed.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				stop();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}));
		if (plugin == null || plugin.getState() != Bundle.ACTIVE) {
			throw new IllegalStateException("The data-mapper plug-in did not start: " + (plugin == null ? "not installed" : "state " + plugin.getState()));
		}
	}

	private static String manifest(List<String> classPath) {
		return "Manifest-Version: 1.0\n"
				+ "Bundle-ManifestVersion: 2\n"
				+ "Bundle-Name: Data Mapper\n"
				+ "Bundle-SymbolicName: " + PLUGIN_ID + ";singleton:=true\n"
				+ "Bundle-Version: 3.5.0\n"
				+ "Bundle-Activator: com.garletia.mule.datamapper.ui.Activator\n"
				+ "Bundle-ActivationPolicy: lazy\n"
				+ "Require-Bundle: org.eclipse.core.runtime,org.eclipse.core.resources,org.eclipse.core.expressions,"
				+ "org.eclipse.core.filesystem,org.eclipse.jface,org.eclipse.swt,org.eclipse.core.commands\n"
				+ "Bundle-ClassPath: " + String.join(",\n ", classPath) + "\n";
	}

	private static String symbolicName(File file) throws IOException {
		Manifest manifest = null;
		if (file.isFile() && file.getName().endsWith(".jar")) {
			try (JarFile jar = new JarFile(file)) {
				manifest = jar.getManifest();
			}
		} else if (new File(file, "META-INF/MANIFEST.MF").isFile()) {
			try (InputStream in = Files.newInputStream(new File(file, "META-INF/MANIFEST.MF").toPath())) {
				manifest = new Manifest(in);
			}
		}
		String name = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
		// Directives after ';' are dropped, so "org.eclipse.swt; singleton:=true" gives
		// "org.eclipse.swt".
		return name == null ? null : name.split(";")[0].trim();
	}

	/** Calls a static method of a class of the plug-in, loaded by the plug-in's class loader. */
	public static Object call(String className, String method, Object... args) throws Exception {
		// The plug-in bundle loads the class, so it and everything it uses come from the
		// framework's class loaders, not from the application class path.
		Class<?> type = plugin.loadClass(className);
		for (Method m : type.getMethods()) {
			// The first public method with this name and argument count is taken. Parameter types
			// are not checked, and the method must be static because it is invoked on null.
			if (m.getName().equals(method) && m.getParameterCount() == args.length) {
				try {
					return m.invoke(null, args);
				} catch (java.lang.reflect.InvocationTargetException e) {
					// The target's own Error or Exception is rethrown unwrapped. Any other
					// throwable keeps the InvocationTargetException wrapper.
					if (e.getCause() instanceof Error) {
						throw (Error) e.getCause();
					}
					throw e.getCause() instanceof Exception ? (Exception) e.getCause() : e;
				}
			}
		}
		throw new NoSuchMethodException(className + "." + method);
	}

	public static synchronized void stop() throws Exception {
		if (plugin != null) {
			EclipseStarter.shutdown();
			// A null plugin marks the framework as stopped, so a second stop, as from the shutdown
			// hook, does nothing.
			plugin = null;
		}
	}
}

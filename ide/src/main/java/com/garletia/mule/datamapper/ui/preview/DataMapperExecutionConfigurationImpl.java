/*
 * Supplies a data mapping preview run with its class path, input payload, evaluated input
 * arguments, runtime class loader and apps folder, all taken from the mapping flow last opened on
 * the event bus. The constructor registers a listener that stores that flow and its preview data
 * accessor, and every getter reads those two fields. None of the getters may be called before an
 * ON_OPEN_DATAMAPPER_FLOW event has arrived. getPayload and getInputArguments each call
 * getClassPath so that format-specific objects can load the project's classes.
 */
package com.garletia.mule.datamapper.ui.preview;

import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IOpenDataMapperFlowListener;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IPreviewDataAccessor;
import com.garletia.mule.datamapper.ui.graph.service.DataMapperExecutionConfiguration;
import com.garletia.mule.datamapper.ui.utils.FilePathUtils;

import groovy.lang.GroovyShell;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.eclipse.jdt.core.JavaModelException;
import org.mule.common.config.XmlConfigurationMuleArtifactFactory;
import org.mule.tooling.core.MuleCorePlugin;
import org.mule.tooling.core.classloader.MuleClassLoader;
import org.mule.tooling.core.classloader.MuleClassLoaderUtils;
import org.mule.tooling.core.classloader.ProjectClassPathProvider;
import org.mule.tooling.utils.eventbus.EventBus;

final class DataMapperExecutionConfigurationImpl implements DataMapperExecutionConfiguration {

	/**
	 * Replaced on each flow-open event: the listener writes it and preview runs read it.
	 */
	private IDataMapperFlow dmFlow;
	private IPreviewDataAccessor dataAccessor;

	/**
	 * Creates a new instance.
	 * 
	 * @param bus
	 *            The event bus from which this listener will be registered to
	 *            receive the {@link DataMapperEventTypes#ON_OPEN_DATAMAPPER_FLOW}
	 *            event which is also used to create some of this properties.
	 */
	public DataMapperExecutionConfigurationImpl(EventBus bus) {
		initialize(bus);
	}

	private void initialize(EventBus bus) {
		// As early as the preview service's own listener, which is registered after this one and schedules the
		// preview's run on the configuration (the run reads the flow from another thread).
		bus.registerListener(DataMapperEventTypes.ON_OPEN_DATAMAPPER_FLOW, new IOpenDataMapperFlowListener() {
			@Override
			public void onOpenDataMapperFlow(IDataMapperFlow flow) {
				dmFlow = flow;
				dataAccessor = flow.getPreviewDataAccessor();
			}
		}, Integer.MAX_VALUE);
	}

	@Override
	public URL[] getClassPath() {
		ProjectClassPathProvider classpathProvider;
		try {
			classpathProvider = new ProjectClassPathProvider();
			return classpathProvider.getClassPath(this.dmFlow.getMuleProject()).getUrls();
		} catch (JavaModelException e) {
			throw new RuntimeException(e);
		} catch (MalformedURLException e) {
			throw new RuntimeException(e);
		}
	}

	@Override
	public Object getPayload() {
		String testFilePath;
		try {
			// The stored test file path is passed together with the project to be made absolute.
			// Any failure here, or while the input format builds the object from that file, is
			// rethrown unchecked.
			testFilePath = FilePathUtils.toAbsolutePath(dataAccessor.getTestFilePath(), dmFlow.getMuleProject().getJavaProject().getProject());
			return dmFlow.getInputMetadata().getFormat().getFactory().createPreviewPanelConfiguration().createInputObject(new File(testFilePath), getClassPath());
		} catch (Exception e) {
			throw new RuntimeException(e);		
		}
	}

	@Override
	public Map<String, Object> getInputArguments() {
		Object output = dmFlow.getOutputMetadata().getFormat().getFactory().createPreviewPanelConfiguration().createOutputObject();
		Map<String, Object> result = new HashMap<String, Object>();
		Map<String, String> mockedInputArguments = dataAccessor.getMockedInputArguments();
		Set<Map.Entry<String, String>> entrySet = mockedInputArguments.entrySet();

		// A fresh class loader over the project class path lets the Groovy expressions refer to
		// project classes. The finally block disposes it even when an expression throws.
		MuleClassLoader muleClassLoader = null;
		try {
			muleClassLoader = MuleClassLoaderUtils.createMuleClassLoader(this.getClassPath(), DataMapperExecutionConfigurationImpl.class.getClassLoader());
			GroovyShell groovyShell = new GroovyShell(muleClassLoader);
			for (Map.Entry<String, String> e : entrySet) {
				// Each mocked value is Groovy source evaluated as a script, so a stored string
				// "null" yields a null value for that key.
				Object eval = groovyShell.evaluate(e.getValue());
				result.put(e.getKey(), eval);
			}
			// The output object is put last, so it replaces any mocked argument also named
			// outputPayload. When the output format returns null, that key is left as the mocks
			// set it.
			if (output != null) {
				result.put("outputPayload", output);
			}
			return result;
		} finally {
			if (muleClassLoader != null) {
				MuleClassLoaderUtils.dispose(muleClassLoader);
			}
		}
	}

	@Override
	public URLClassLoader getRuntimeClassloader() {
		// The loader comes from the plugin's shared cache, keyed by the current flow's Mule
		// project.
		return MuleCorePlugin.getInstance().getMuleRuntimeClassloaderCache().getDataMapperClassLoader(dmFlow.getMuleProject(), XmlConfigurationMuleArtifactFactory.class.getClassLoader());
	}

	@Override
	public String getAppsDirectory() {
		return dmFlow.getMuleProject().getMuleAppsFolder().getLocation().toString();
	}

}

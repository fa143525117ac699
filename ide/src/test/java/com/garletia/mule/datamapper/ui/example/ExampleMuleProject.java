package com.garletia.mule.datamapper.ui.example;

import java.lang.reflect.Proxy;

import org.eclipse.core.resources.IFolder;
import org.eclipse.core.resources.IProject;
import org.eclipse.jdt.core.IJavaProject;
import org.mule.tooling.core.model.IMuleApplicationProject;
import org.mule.tooling.core.runtime.server.ServerDefinition;

/**
 * The IDE's Mule application project for the example: a workspace project, its apps and mappings folders and the
 * runtime it previews on.
 */
public class ExampleMuleProject implements IMuleApplicationProject {

	private final IProject project;
	private final ServerDefinition server;
	private final IJavaProject javaProject;

	public ExampleMuleProject(IProject project, ServerDefinition server) {
		this.project = project;
		this.server = server;
		// The proxy answers only the methods named below. Any other method gives false for a
		// boolean result and null for every other result.
		this.javaProject = (IJavaProject) Proxy.newProxyInstance(getClass().getClassLoader(), new Class<?>[] { IJavaProject.class },
				(p, m, a) -> {
					switch (m.getName()) {
					case "getProject":
						return project;
					case "getElementName":
						return project.getName();
					case "exists":
						return project.exists();
					case "equals":
						// Equality is identity with the proxy itself. Equal proxies are therefore
						// the same object, so taking the project's hash keeps hashCode consistent
						// with equals.
						return p == a[0];
					case "hashCode":
						return project.hashCode();
					case "toString":
						return "Java project " + project.getName();
					default:
						return m.getReturnType() == boolean.class ? Boolean.FALSE : null;
					}
				});
	}

	@Override
	public IJavaProject getJavaProject() {
		return javaProject;
	}

	@Override
	public IFolder getMuleAppsFolder() {
		// Both folders are handles relative to the project and may not exist yet.
		return project.getFolder("src/main/app");
	}

	@Override
	public IFolder getDataMappingsFolder() {
		return project.getFolder("mappings");
	}

	@Override
	public ServerDefinition getServerDefinition() {
		return server;
	}
}

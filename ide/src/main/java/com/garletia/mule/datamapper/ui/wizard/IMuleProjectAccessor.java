/*
 * Reaches the Mule project in use and creates data mapper flows; the setter takes any
 * IMuleProject, while the getter returns an application project.
 */
package com.garletia.mule.datamapper.ui.wizard;

import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;

import org.mule.tooling.core.model.IMuleApplicationProject;
import org.mule.tooling.core.model.IMuleProject;

public interface IMuleProjectAccessor {

	IMuleApplicationProject getMuleProject();

	void setMuleProject(IMuleProject muleProject);

	IDataMapperFlow createDataMapperFlow();

}

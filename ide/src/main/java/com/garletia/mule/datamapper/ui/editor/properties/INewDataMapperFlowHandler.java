/*
 * A callback that starts the creation of a new data mapper flow.
 */
package com.garletia.mule.datamapper.ui.editor.properties;

public interface INewDataMapperFlowHandler
{

	void launchNewDataMapperFlow();
}

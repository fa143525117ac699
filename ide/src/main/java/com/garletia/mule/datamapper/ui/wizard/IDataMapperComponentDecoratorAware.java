/*
 * Lets a component receive the DataMapperComponentDecorator it works with through a single setter.
 */
package com.garletia.mule.datamapper.ui.wizard;

import com.garletia.mule.messageflow.decorator.DataMapperComponentDecorator;

public interface IDataMapperComponentDecoratorAware {

	void setDataMapperComponent(DataMapperComponentDecorator dataMapperComponent);

}

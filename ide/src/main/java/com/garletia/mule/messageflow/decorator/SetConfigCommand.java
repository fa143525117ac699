/*
 * GEF command that sets a data mapper node's config-ref and restores the earlier value on undo.
 */
package com.garletia.mule.messageflow.decorator;

import org.eclipse.gef.commands.Command;

public class SetConfigCommand extends Command {

	private DataMapperComponentDecorator dmComponent;
	private String configName;
	private String oldConfigName;

	public SetConfigCommand(DataMapperComponentDecorator dmComponent, String configName) {
		this.dmComponent = dmComponent;
		this.configName = configName;
		// Captured at construction, not in execute, so the command must be built before the value
		// changes.
		this.oldConfigName = dmComponent.getConfigName();
	}

	public void execute() {
		dmComponent.setConfigName(this.configName);
	}
	
	public void undo() {
		dmComponent.setConfigName(this.oldConfigName);
	}
}

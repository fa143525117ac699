/*
 * An undoable command that turns the in-memory cache flag on or off for a set of output
 * properties.
 */
package com.garletia.mule.datamapper.ui.editor.properties.commands;

import com.garletia.mule.datamapper.ui.graph.IMemoryCacheAware;

import org.eclipse.gef.commands.Command;

public class ChangeInMemoryCacheCommand extends Command {
	private IMemoryCacheAware outputProperties;
	private boolean inMemoryCache;
	private boolean oldInMemoryCache;
	
	public ChangeInMemoryCacheCommand(IMemoryCacheAware outputProperties, boolean inMemoryCache) {
		this.outputProperties = outputProperties;
		this.inMemoryCache = inMemoryCache;
		// The previous flag is read at construction, so undo restores the state from that moment,
		// not from the moment execute ran.
		this.oldInMemoryCache = outputProperties.isInMemoryCache();
	}
	
	@Override
	public void execute() {
		outputProperties.setInMemoryCache(inMemoryCache);
	}
	
	@Override
	public void undo() {
		outputProperties.setInMemoryCache(oldInMemoryCache);
	}
}

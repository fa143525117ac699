package com.garletia.mule.datamapper.ui.editor.metadata.action;

import com.tordarel.gui.model.GraphMetadata;
import com.garletia.mule.datamapper.ui.editor.metadata.commands.RemoveTreeGraphMetadataCommand;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;

import org.eclipse.gef.commands.Command;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.mule.tooling.utils.eventbus.EventBus;

/**
 * Remove Metadata action 
 * 
 *
 */
public class RemoveTreeGraphMetadataAction extends Action {

	private CommandStack stack;
	private GraphMetadata metadata;
	private EventBus bus;
	/**
	 * Tells the command whether the metadata sits on the input or output side of the mapping.
	 */
	private boolean input;
	private final IDataMapperFlow flow;

	/**
	 * Remove Tree Metadata constructor to create the model depending on the flow type and whether is an input metadata or not
	 * 
	 * @param bus
	 * @param stack
	 * @param metadata
	 * @param flow
	 * @param input
	 */
	public RemoveTreeGraphMetadataAction(EventBus bus, CommandStack stack,
			GraphMetadata metadata,IDataMapperFlow flow, boolean input) {
		super("Remove Element");//$NON-NLS-1$
		this.bus = bus;
		this.stack = stack;
		this.metadata = metadata;
		this.flow = flow;
		this.input = input;
		setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_TOOL_DELETE));
	}

	/**
	 * Remove the Tree Metadata from the model
	 */
	@Override
	public void run() {
		// All removal work, including the flow update, is done by the command so it can be undone.
		Command removeFiled = new RemoveTreeGraphMetadataCommand(metadata,flow,input,bus);
		stack.execute(removeFiled);
	}
}

/*
 * Menu action that removes an output argument by executing a RemoveOutputArgumentCommand on the
 * command stack, so the removal lands in the undo history. Unlike the input removal action, it
 * makes no usage check first.
 */
package com.garletia.mule.datamapper.ui.arguments;

import com.garletia.mule.datamapper.ui.graph.IOutputArgumentsAccessor;
import com.garletia.mule.datamapper.ui.graph.OutputArgument;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.action.Action;
import org.eclipse.ui.ISharedImages;
import org.eclipse.ui.PlatformUI;
import org.mule.tooling.utils.eventbus.EventBus;

public class RemoveOutputArgumentAction extends Action {

    private EventBus bus;
    private OutputArgument outputArgument;
    private CommandStack stack;
    private IOutputArgumentsAccessor outputArgumentAccessor;

    public RemoveOutputArgumentAction(CommandStack stack, EventBus bus, IOutputArgumentsAccessor outputArgumentAccessor,
            OutputArgument outputArgument) {
        this.stack = stack;
        this.bus = bus;
        this.outputArgumentAccessor = outputArgumentAccessor;
        this.outputArgument = outputArgument;
        setText("Remove Output argument");
        setImageDescriptor(PlatformUI.getWorkbench().getSharedImages().getImageDescriptor(ISharedImages.IMG_ETOOL_DELETE));
    }

    @Override
    public void run() {
        // A new command is built on each run, capturing the accessor, argument and bus given at
        // construction.
        stack.execute(new RemoveOutputArgumentCommand(outputArgumentAccessor, outputArgument, bus));
    }

}

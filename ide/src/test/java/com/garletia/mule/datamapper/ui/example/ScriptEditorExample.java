package com.garletia.mule.datamapper.ui.example;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.mule.tooling.utils.eventbus.EventBus;

import com.garletia.mule.datamapper.ui.editor.association.script.ScriptEditor;
import com.garletia.mule.datamapper.ui.editor.event.MetadataAssociationSelectedEvent;
import com.garletia.mule.datamapper.ui.editor.event.OpenDataMapperFlowEvent;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.impl.CloverDataMapperFlowFactory;
import com.tordarel.gui.model.builder.ETLGraphBuilder;

/**
 * Does the IDE's part for the script view of the mapping editor: starts the IDE's part (IdeHost), reads the example
 * mapping as the editor's open job does, and opens a shell holding the editor's ScriptEditor on an event bus and
 * command stack of its own, with the mapping's flow opened and its first mapping selected on the bus, as the
 * editor's mapping selector does. With a file name argument it saves a screenshot of the shell there and closes;
 * otherwise it runs until the shell is closed.
 */
public class ScriptEditorExample {

	public static void main(String[] args) throws Exception {
		IdeHost.start(new File("ide/target/example"));
		try {
			// The mapping is always the fixed example. The only argument is the optional picture
			// path.
			IdeHost.call(ScriptEditorExample.class.getName(), "show", new File("ide/src/test/resources/example/people.grf").getAbsolutePath(),
					args.length > 0 ? args[0] : null);
		} finally {
			IdeHost.stop();
		}
	}

	/** Inside the framework: the script view of the mapping's first mapping. */
	public static void show(String grf, String png) throws Exception {
		IFile file = EditorSession.prepareProject(grf);
		// The graph is read and turned into a flow as the editor's open job does, without an
		// editor part, with null for the second argument.
		IDataMapperFlow flow = CloverDataMapperFlowFactory.createFromETLGraph(new ETLGraphBuilder().buildGraphModel(file), null, file.getProject());
		Display display = Display.getDefault();
		Shell shell = new Shell(display);
		shell.setText("Data mapping script");
		shell.setLayout(new FillLayout());
		EventBus bus = new EventBus();
		new ScriptEditor(shell, SWT.NONE, bus, new CommandStack());
		// The flow is opened before the selection, in the order the editor's mapping selector
		// uses. ScriptEditor only hears events on the bus it was given.
		bus.fireEvent(new OpenDataMapperFlowEvent(flow));
		// The example mapping must hold at least one mapping.
		bus.fireEvent(new MetadataAssociationSelectedEvent(flow.getMappings().get(0), true));
		shell.setSize(640, 400);
		shell.open();
		if (png != null) {
			// There are 50 rounds of handling pending events, each followed by a 20 ms sleep, so
			// at least one second passes for layout and painting before the picture.
			for (int i = 0; i < 50; i++) {
				while (display.readAndDispatch()) {
				}
				Thread.sleep(20);
			}
			EditorSession.writePng(shell, png);
		} else {
			while (!shell.isDisposed()) {
				if (!display.readAndDispatch()) {
					display.sleep();
				}
			}
		}
		shell.dispose();
	}
}

package com.garletia.mule.datamapper.ui.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.ui.actions.ActionFactory;
import org.junit.BeforeClass;
import org.junit.Test;

import com.garletia.mule.datamapper.ui.editor.association.MappingArrowEditor;
import com.garletia.mule.datamapper.ui.editor.association.commands.ClearAssignmentCommand;
import com.garletia.mule.datamapper.ui.editor.event.OpenDataMapperFlowEvent;
import com.garletia.mule.datamapper.ui.example.EditorSession;
import com.garletia.mule.datamapper.ui.example.IdeHost;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphModelProvider;

/**
 * The editor in the plug-in's framework (IdeHost; needs a display, e.g. Xvfb): the test methods call their
 * in-framework halves, which run in the plug-in's class loader.
 */
public class DataMapperEditorTest {

	private static final String GRF = new File("src/test/resources/example/people.grf").getAbsolutePath();

	/** One framework for the test run (SWT starts once in a process); it stops when the process ends. */
	@BeforeClass
	public static void startIde() throws Exception {
		IdeHost.start(new File("target/editor-test"));
	}

	@Test
	public void opensMappingUndoesRedoesAndSaves() throws Exception {
		IdeHost.call(getClass().getName(), "openUndoRedoSave", GRF);
	}

	@Test
	public void previewRunsTheMappingOnItsSampleFile() throws Exception {
		IdeHost.call(getClass().getName(), "preview", GRF);
	}

	/** Opening runs the preview: PreviewService, RunGraphJob, SingleGraphLauncher, the runtime's DataMapperHelper. */
	public static void preview(String grf) throws Exception {
		EditorSession session = EditorSession.open(grf);
		try {
			org.eclipse.swt.widgets.Text output = session.editor().getPreviewPanel().getTextViewer();
			assertTrue(session.waitFor(() -> !output.getText().isEmpty(), 30000));
			assertEquals("fullName,age,town\nAda Lovelace,36,London\nAlan Turing,41,Wilmslow\n", output.getText().replace("\r", ""));
		} finally {
			session.close();
		}
	}

	@Test
	public void previewRunsOnTheRuntimeTheProjectNames() throws Exception {
		IdeHost.call(getClass().getName(), "previewWithoutRuntime", GRF);
	}

	/** The project's runtime names no libraries: the preview finds no DataMapperHelper and shows nothing. */
	public static void previewWithoutRuntime(String grf) throws Exception {
		String runtime = System.getProperty("datamapper.runtime.classpath");
		System.setProperty("datamapper.runtime.classpath", "");
		EditorSession session;
		try {
			session = EditorSession.open(grf);
		} finally {
			System.setProperty("datamapper.runtime.classpath", runtime);
		}
		try {
			session.settle(500);
			assertEquals("", session.editor().getPreviewPanel().getTextViewer().getText());
		} finally {
			session.close();
		}
	}

	@Test
	public void closedArrowPanelLeavesTheBus() throws Exception {
		IdeHost.call(getClass().getName(), "closedArrowPanel", GRF);
	}

	/** The arrow panel is closed (its shell disposed); a flow opened afterwards on the same bus no longer reaches it. */
	public static void closedArrowPanel(String grf) throws Exception {
		EditorSession session = EditorSession.open(grf);
		try {
			org.mule.tooling.utils.eventbus.EventBus bus = new org.mule.tooling.utils.eventbus.EventBus();
			Shell shell = new Shell(session.getShell().getDisplay());
			new MappingArrowEditor(shell, SWT.NONE, bus);
			shell.dispose();
			bus.fireEvent(new OpenDataMapperFlowEvent(session.editor().getDataMapperFlow()));
		} finally {
			session.close();
		}
	}

	@Test
	public void unreadableMappingShowsTheErrorPage() throws Exception {
		IdeHost.call(getClass().getName(), "unreadable", new File("src/test/resources/broken/broken.grf").getAbsolutePath());
	}

	/** A file that is no graph: the open job fails and the editor shows its error page instead of the mapping. */
	public static void unreadable(String grf) throws Exception {
		EditorSession session = EditorSession.open(grf);
		try {
			String message = session.errorMessage();
			assertTrue(message, message != null && message.startsWith("Oops, something is broken."));
			assertEquals(null, session.editor().getDataMapperFlow());
		} finally {
			session.close();
		}
	}

	public static void openUndoRedoSave(String grf) throws Exception {
		EditorSession session = EditorSession.open(grf);
		try {
			List<List<String>> trees = session.treeTexts();
			assertEquals(Arrays.asList("people CSV", "  name : String", "  age : Integer", "  city : String", "Lookup Tables"), trees.get(0));
			assertEquals(Arrays.asList("people CSV", "  fullName : String", "  age : Integer", "  town : String", "Output arguments"), trees.get(1));
			// each tree's toolbar, in the filter bar of its filtered tree (shown by the workbench's preferences)
			assertEquals(2, filteredTreeToolBars(session.getShell(), false));
			IMetadataAssociation mapping = session.editor().getDataMapperFlow().getMappings().get(0);
			assertTrue(mapping.getScript().getCode().contains("output.town = input.city;"));

			FieldMetadata town = mapping.getOutput().getFields().get(0).getChildFields().get(2);
			CommandStack stack = session.getPart().getCommandStack();
			stack.execute(new ClearAssignmentCommand(town, mapping, session.bus()));
			assertFalse(mapping.getScript().getCode().contains("output.town"));
			assertTrue(session.getPart().isDirty());
			// the workbench's Undo and Redo run the editor's global action handlers
			session.getPart().getAction(ActionFactory.UNDO.getId()).run();
			assertTrue(mapping.getScript().getCode().contains("output.town = input.city;"));
			assertTrue(stack.canRedo());
			session.getPart().getAction(ActionFactory.REDO.getId()).run();
			assertFalse(mapping.getScript().getCode().contains("output.town"));

			session.save();
			assertFalse(session.getPart().isDirty());
			File saved = session.getFile().getLocation().toFile();
			String text = Files.readString(saved.toPath());
			assertTrue(text, text.contains("output.fullName = input.name;") && !text.contains("output.town"));
			ETLGraph reread = GraphModelProvider.loadModel(Files.newInputStream(saved.toPath()));
			assertEquals(3, reread.getComponents().size());
			assertEquals("PeopleOut", reread.getComponent("CSV_WRITER").getInputConnectors().get(0).getMetadata().getId());
		} finally {
			session.close();
		}
	}

	private static int filteredTreeToolBars(org.eclipse.swt.widgets.Composite parent, boolean inFilteredTree) {
		int count = 0;
		for (org.eclipse.swt.widgets.Control control : parent.getChildren()) {
			if (control instanceof org.eclipse.swt.widgets.ToolBar && inFilteredTree && ((org.eclipse.swt.widgets.ToolBar) control).getItemCount() > 0) {
				count++;
			} else if (control instanceof org.eclipse.swt.widgets.Composite) {
				count += filteredTreeToolBars((org.eclipse.swt.widgets.Composite) control, inFilteredTree || control instanceof org.eclipse.ui.dialogs.FilteredTree);
			}
		}
		return count;
	}
}

package com.garletia.mule.datamapper.ui.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.gef.commands.CommandStack;
import org.eclipse.gef.commands.CompoundCommand;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.jface.preference.PreferenceDialog;
import org.eclipse.jface.preference.PreferenceManager;
import org.eclipse.jface.preference.PreferenceNode;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FillLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.ui.PlatformUI;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.tooling.core.MuleCorePlugin;
import org.mule.tooling.messageflow.editor.MultiPageMessageFlowEditor;
import org.mule.tooling.messageflow.editpart.PatternEditPart;
import org.mule.tooling.model.messageflow.GlobalElement;
import org.mule.tooling.model.messageflow.MuleConfiguration;
import org.mule.tooling.model.messageflow.PatternNode;
import org.mule.tooling.model.messageflow.Property;
import org.mule.tooling.model.messageflow.PropertyCollection;
import org.mule.tooling.model.messageflow.decorator.PatternDecorator;

import com.garletia.mule.datamapper.ui.Activator;
import com.garletia.mule.datamapper.ui.DataMapperPreferences;
import com.garletia.mule.datamapper.ui.DataMapperPrefencePage;
import com.garletia.mule.datamapper.ui.editor.properties.EncodingView;
import com.garletia.mule.datamapper.ui.editor.properties.IMappingFormatPropertiesEditor;
import com.garletia.mule.datamapper.ui.example.EditorSession;
import com.garletia.mule.datamapper.ui.example.IdeHost;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.IFixedWidthFormatInputProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.ScriptType;
import com.garletia.mule.datamapper.ui.graph.impl.CSVFormatInputProperties;
import com.garletia.mule.datamapper.ui.view.DataMapperGraphicalPropertiesEditor;
import com.garletia.mule.datamapper.ui.view.MultiPageDataMapperPropertiesEditor;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.GraphModelProvider;

/**
 * The preference page and the property editors the IDE shows for a data-mapper node, in the plug-in's framework
 * (IdeHost; needs a display).
 */
public class DataMapperPropertiesTest {

	private static final String GRF = new File("src/test/resources/example/people.grf").getAbsolutePath();

	/** One framework for the test run (SWT starts once in a process); it stops when the process ends. */
	@BeforeClass
	public static void startIde() throws Exception {
		IdeHost.start(new File("target/editor-test"));
	}

	@Test
	public void preferencePageShowsAndStoresThePlugInsSettings() throws Exception {
		IdeHost.call(getClass().getName(), "preferencePage");
	}

	@Test
	public void propertiesOfADataMapperNodeOpenItsMapping() throws Exception {
		IdeHost.call(getClass().getName(), "nodeProperties", GRF);
	}

	public static void preferencePage() {
		IPreferenceStore store = Activator.getDefault().getPreferenceStore();
		DataMapperPrefencePage page = new DataMapperPrefencePage();
		page.init(PlatformUI.getWorkbench());
		PreferenceManager manager = new PreferenceManager();
		manager.addToRoot(new PreferenceNode("datamapper", page));
		Shell shell = new Shell(Display.getDefault());
		PreferenceDialog dialog = new PreferenceDialog(shell, manager);
		try {
			dialog.create();
			List<Control> controls = new ArrayList<>();
			collect((Composite) page.getControl(), controls);
			Text recursion = (Text) controls.stream().filter(c -> c instanceof Text).findFirst().get();
			assertEquals(String.valueOf(Activator.DEFAULT_RECURSIVE_LEVEL), recursion.getText());
			Button previewOnSave = (Button) controls.stream()
					.filter(c -> c instanceof Button && (c.getStyle() & SWT.CHECK) != 0).findFirst().get();
			assertTrue(previewOnSave.getSelection());
			assertEquals(ScriptType.MEL, DataMapperPreferences.getDefault().getDefaultScriptType());

			recursion.setText("5");
			previewOnSave.setSelection(false);
			assertTrue(page.performOk());
			assertEquals(5, DataMapperPreferences.getDefault().getMaxLevelOfRecursion());
			assertFalse(DataMapperPreferences.getDefault().getUpdatePreviewOnSave());
		} finally {
			store.setToDefault(DataMapperPrefencePage.DATAMAPPER_RECURSIVE_LEVEL);
			store.setToDefault(DataMapperPrefencePage.UPDATE_PREVIEW_ON_SAVE);
			dialog.close();
			shell.dispose();
		}
	}

	private static void collect(Composite parent, List<Control> controls) {
		for (Control control : parent.getChildren()) {
			controls.add(control);
			if (control instanceof Composite) {
				collect((Composite) control, controls);
			}
		}
	}

	/**
	 * A flow node of the data-mapper's element type whose config-ref names a global data-mapper config that points
	 * at the mapping: the properties view handles it and its graphical page opens the mapping.
	 */
	public static void nodeProperties(String grf) throws Exception {
		EditorSession.prepareProject(grf);
		MuleConfiguration configuration = new MuleConfiguration();
		GlobalElement config = new GlobalElement();
		config.getProperties().addProperty(new Property("name", "people_config"));
		config.getProperties().addProperty(new Property("transformationGraphPath", "people.grf"));
		configuration.getGlobalEntries().add(config);
		PatternNode node = new PatternNode("http://www.garletia.org/schema/mule/ee/data-mapper/data-mapper-connector");
		node.setName("People");
		node.setProperties(new PropertyCollection());
		node.getProperties().addProperty(new Property("config-ref", "people_config"));
		PatternDecorator decorator = new PatternDecorator(node);
		PatternEditPart part = new PatternEditPart() {
			@Override
			public Object getModel() {
				return decorator;
			}
		};

		MultiPageDataMapperPropertiesEditor properties = new MultiPageDataMapperPropertiesEditor();
		assertTrue(properties.handles(part));
		Shell shell = new Shell(Display.getDefault());
		shell.setLayout(new FillLayout());
		shell.setSize(1000, 700);
		try {
			properties.open(shell, part, MuleCorePlugin.getDesignContext().getMuleProject(), new MultiPageMessageFlowEditor(configuration));
			shell.open();
			assertEquals("People", properties.getTitleHandler() instanceof org.mule.tooling.properties.editor.MultiPagePropertiesEditor.Title
					? ((org.mule.tooling.properties.editor.MultiPagePropertiesEditor.Title) properties.getTitleHandler()).getTitleMessage() : null);
			DataMapperGraphicalPropertiesEditor graphical = (DataMapperGraphicalPropertiesEditor) properties.getEditor(0);
			assertTrue(graphical.handles(part));
			DataMapperEditor editor = findEditor(shell);
			assertNotNull(editor);
			long end = System.currentTimeMillis() + 30000;
			while (editor.getDataMapperFlow() == null && System.currentTimeMillis() < end) {
				if (!shell.getDisplay().readAndDispatch()) {
					Thread.sleep(10);
				}
			}
			assertEquals("people.grf", editor.getGraphFile().getName());
			assertEquals(1, editor.getDataMapperFlow().getMappings().size());
			// the new-mapping page, disposed when its panel closes, frees its widgets
			List<Control> controls = new ArrayList<>();
			collect(shell, controls);
			Control create = controls.stream().filter(c -> c instanceof CreateNewDataMapperComposite).findFirst().get();
			create.dispose();
			assertTrue(create.isDisposed());
		} finally {
			// the editor's preview job ends and its result is shown before the page closes
			long end = System.currentTimeMillis() + 30000;
			while (!org.eclipse.core.runtime.jobs.Job.getJobManager().isIdle() && System.currentTimeMillis() < end) {
				if (!shell.getDisplay().readAndDispatch()) {
					Thread.sleep(10);
				}
			}
			while (shell.getDisplay().readAndDispatch()) {
			}
			properties.close();
			shell.dispose();
		}
	}

	@Test
	public void fixedWidthInputPropertiesOpenAndSave() throws Exception {
		IdeHost.call(getClass().getName(), "fixedWidthInputProperties", GRF);
	}

	/**
	 * The input properties of a fixed-width mapping whose reader never had its trim flag set open with it unchecked,
	 * and saving after a search that hides the selected encoding keeps that encoding.
	 */
	public static void fixedWidthInputProperties(String grf) throws Exception {
		String untrimmed = Files.readString(Path.of(grf)).replaceFirst("<attr name=\"trim\" type=\"boolean\">true</attr>", "");
		// a CSV reader reads the unset flag the same way
		ETLGraph csv = GraphModelProvider.loadModel(new ByteArrayInputStream(untrimmed.getBytes(StandardCharsets.UTF_8)));
		assertFalse(CSVFormatInputProperties.fromGraph(csv, null).isTrim());
		File fixed = new File("target/fixed-width/people-fixed.grf");
		fixed.getParentFile().mkdirs();
		Files.writeString(fixed.toPath(), untrimmed.replaceFirst("_data_format=\"CSV\"", "_data_format=\"FIXED_WIDTH\""));
		EditorSession session = EditorSession.open(fixed.getAbsolutePath());
		try {
			IDataMapperFlow flow = session.editor().getDataMapperFlow();
			IMetadataAccessor<IFixedWidthFormatInputProperties> input = flow.getInputMetadata();
			CommandStack stack = session.getPart().getCommandStack();
			IMappingFormatPropertiesEditor editor = input.getFormat().getFactory()
					.createInputMappingFormatPropertiesEditor(input, session.getShell(), stack, flow, session.bus());
			assertFalse(input.getMappingFormatProperties().isTrim());

			List<Control> controls = new ArrayList<>();
			collect(editor.asComposite(), controls);
			Text search = (Text) controls.stream().filter(c -> c instanceof Text && c.getParent() instanceof EncodingView).findFirst().get();
			search.setText("ISO-8859-1");
			search.notifyListeners(SWT.KeyUp, new Event());
			CompoundCommand command = new CompoundCommand();
			editor.save(command);
			stack.execute(command);
			assertEquals("UTF-8", input.getMappingFormatProperties().getEncoding().getEncoding().name());
		} finally {
			session.close();
		}
	}

	private static DataMapperEditor findEditor(Composite parent) {
		for (Control control : parent.getChildren()) {
			if (control instanceof DataMapperEditor) {
				return (DataMapperEditor) control;
			}
			if (control instanceof Composite) {
				DataMapperEditor editor = findEditor((Composite) control);
				if (editor != null) {
					return editor;
				}
			}
		}
		return null;
	}
}

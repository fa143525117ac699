package com.garletia.mule.datamapper.ui.editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.SchemaGlobalElement;
import org.apache.xmlbeans.SchemaType;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.gef.commands.CommandStack;
import org.eclipse.jface.dialogs.ProgressMonitorDialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;
import org.mule.tooling.metadata.utils.SchemaUtils;
import org.mule.tooling.utils.eventbus.EventBus;

import com.garletia.mule.datamapper.ui.ErrorMessage;
import com.garletia.mule.datamapper.ui.IDialogEditorPresenter;
import com.garletia.mule.datamapper.ui.arguments.AddOutputArgumentCommand;
import com.garletia.mule.datamapper.ui.editor.association.script.analyzer.CTLAnalyzer;
import com.garletia.mule.datamapper.ui.editor.association.script.analyzer.MELAnalyzer;
import com.garletia.mule.datamapper.ui.editor.association.script.analyzer.ScriptCompletion;
import com.garletia.mule.datamapper.ui.editor.event.DataMapperEventTypes;
import com.garletia.mule.datamapper.ui.editor.event.IBulkAddGraphMetadataListener;
import com.garletia.mule.datamapper.ui.editor.event.IBulkRemoveGraphMetadataListener;
import com.garletia.mule.datamapper.ui.editor.lookup.CSVLookupEditor;
import com.garletia.mule.datamapper.ui.editor.lookup.commands.AddLookupCommand;
import com.garletia.mule.datamapper.ui.editor.lookup.commands.AddLookupFieldCommand;
import com.garletia.mule.datamapper.ui.editor.lookup.commands.ChangeUserDefinedLookupCommand;
import com.garletia.mule.datamapper.ui.editor.lookup.commands.RemoveLookupCommand;
import com.garletia.mule.datamapper.ui.editor.lookup.presenter.EditCSVLookupPresenter;
import com.garletia.mule.datamapper.ui.editor.metadata.action.UnWrapIntoCollectionAction;
import com.garletia.mule.datamapper.ui.editor.metadata.action.WrapIntoCollectionAction;
import com.garletia.mule.datamapper.ui.editor.metadata.commands.AddMetadataFieldCommand;
import com.garletia.mule.datamapper.ui.editor.metadata.commands.BulkAddTreeGraphMetadataCommand;
import com.garletia.mule.datamapper.ui.editor.metadata.commands.EditTreeMetadataFieldCommand;
import com.garletia.mule.datamapper.ui.editor.metadata.commands.RemoveTreeFieldsCommand;
import com.garletia.mule.datamapper.ui.editor.metadata.model.TreeModelUtils;
import com.garletia.mule.datamapper.ui.editor.metadata.model.XPath;
import com.garletia.mule.datamapper.ui.editor.metadata.xml.ChangeImplementationTypeForListOfXmlPresenter;
import com.garletia.mule.datamapper.ui.editor.metadata.xml.ChangeImplementationTypeForXmlElementPresenter;
import com.garletia.mule.datamapper.ui.editor.metadata.xml.ChangeImplementationTypeMetadataEditor;
import com.garletia.mule.datamapper.ui.editor.treeeditor.commands.AddMetadataRuleCommand;
import com.garletia.mule.datamapper.ui.editor.treeeditor.commands.EditMetadataRuleCommand;
import com.garletia.mule.datamapper.ui.editor.treeeditor.commands.RemoveMetadataRuleCommand;
import com.garletia.mule.datamapper.ui.example.EditorSession;
import com.garletia.mule.datamapper.ui.example.IdeHost;
import com.garletia.mule.datamapper.ui.graph.ICSVLookupTable;
import com.garletia.mule.datamapper.ui.graph.impl.DataStructure;
import com.garletia.mule.datamapper.ui.graph.IDataMapperFlow;
import com.garletia.mule.datamapper.ui.graph.ILookupField;
import com.garletia.mule.datamapper.ui.graph.IMappingFormatProperties;
import com.garletia.mule.datamapper.ui.graph.IMetadataAccessor;
import com.garletia.mule.datamapper.ui.graph.IMetadataAssociation;
import com.garletia.mule.datamapper.ui.graph.IMetadataRule;
import com.garletia.mule.datamapper.ui.graph.IScriptAnalyzer;
import com.garletia.mule.datamapper.ui.graph.IUserDefinedLookupTable;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;
import com.garletia.mule.datamapper.ui.graph.MetadataFactory;
import com.garletia.mule.datamapper.ui.graph.MetadataType;
import com.garletia.mule.datamapper.ui.graph.OutputArgument;
import com.garletia.mule.datamapper.ui.graph.SimpleMetadataFieldType;
import com.garletia.mule.datamapper.ui.graph.XmlBasedMetadataDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.impl.MetadataXPathElement;
import com.garletia.mule.datamapper.ui.graph.impl.SimpleArgumentType;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;
import com.garletia.mule.datamapper.ui.widget.EditorDialogPanel;
import com.tordarel.gui.model.ETLGraph;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;
import com.tordarel.gui.model.GraphModelProvider;
import com.tordarel.gui.model.LookupTable;

/**
 * Editing an open mapping through the editor's commands and actions on its command stack (in the plug-in's
 * framework, IdeHost): fields, an output argument, lookup tables (saved in the .grf and read back), script
 * completion, rules, wrap and unwrap.
 */
public class EditingCommandsTest {

	private static final String GRF = new File("src/test/resources/example/people.grf").getAbsolutePath();

	@BeforeClass
	public static void startIde() throws Exception {
		IdeHost.start(new File("target/editor-test"));
	}

	@Test
	public void fieldsLookupsRulesAndCollectionsAreEditedAndUndone() throws Exception {
		IdeHost.call(getClass().getName(), "edit", GRF);
	}

	public static void edit(String grf) throws Exception {
		EditorSession session = EditorSession.open(grf);
		try {
			IDataMapperFlow flow = session.editor().getDataMapperFlow();
			CommandStack stack = session.getPart().getCommandStack();
			EventBus bus = session.bus();
			IMetadataAssociation mapping = flow.getMappings().get(0);
			GraphMetadata output = mapping.getOutput();

			// fields: add, edit, remove (and undo the removal); the output tree follows
			AddMetadataFieldCommand add = new AddMetadataFieldCommand("nick name", SimpleMetadataFieldType.String, output, bus);
			stack.execute(add);
			FieldMetadata nick = add.getNewField();
			stack.execute(new EditTreeMetadataFieldCommand(new QName("nick"), MappingFormat.CSV, SimpleMetadataFieldType.Integer,
					null, null, null, nick, bus));
			session.settle(100);
			List<String> outputTree = session.treeTexts().get(1);
			assertTrue(outputTree.toString(), outputTree.stream().anyMatch(item -> item.trim().equals("nick : Integer")));
			stack.execute(new RemoveTreeFieldsCommand(nick, bus));
			assertFalse(TreeMetadataUtils.getRootField(output).getChildFields().contains(nick));
			stack.undo();
			assertTrue(TreeMetadataUtils.getRootField(output).getChildFields().contains(nick));

			// an output argument: the output tree lists it under "Output arguments"
			stack.execute(new AddOutputArgumentCommand(flow.getOutputArgumentAccessor(), new OutputArgument("total", SimpleArgumentType.Number), bus));
			session.settle(100);
			outputTree = session.treeTexts().get(1);
			assertEquals("total : Number", outputTree.get(outputTree.indexOf("Output arguments") + 1).trim());

			// lookups: a user-defined table as the new-lookup dialog makes it, added, saved, removed
			IUserDefinedLookupTable towns = flow.getLookupTableFactory().createUsedDefinedLookup("towns",
					Collections.<ILookupField> emptyList(), new MetadataFactory().createUserDefinedLookupTableMetadata());
			towns.setValue("London;UK\nWilmslow;UK\n");
			stack.execute(new AddLookupCommand(flow, towns, bus));
			assertEquals("towns", flow.getLookupTables().get(0).getName());
			session.settle(100);
			List<String> inputTree = session.treeTexts().get(0);
			assertEquals("towns : UserDefined", inputTree.get(inputTree.indexOf("Lookup Tables") + 1).trim());
			session.save();
			ETLGraph saved = GraphModelProvider.loadModel(Files.newInputStream(session.getFile().getLocation().toFile().toPath()));
			assertTrue(saved.getDictionary().stream().anyMatch(entry -> entry.getName().equals("total") && entry.getOutput()));
			List<LookupTable> tables = saved.getLookupTables();
			assertEquals(1, tables.size());
			assertEquals("towns", String.valueOf(tables.get(0).getPropertyValue("name")));
			assertEquals("London;UK\nWilmslow;UK\n", String.valueOf(tables.get(0).getPropertyValue("data")));
			assertTrue(saved.getMetadata(tables.get(0).getPropertyValue("metadata").toString()) != null);
			// its fields and an edit (name, key, rows) as the edit-lookup dialog makes them; undo restores it
			stack.execute(new AddLookupFieldCommand(towns, towns.createField("town")));
			stack.execute(new AddLookupFieldCommand(towns, towns.createField("country")));
			stack.execute(new ChangeUserDefinedLookupCommand("places", List.of("town"), "London;UK\n", towns, bus));
			assertEquals(List.of("town"), towns.getKeysIds());
			// the table's get takes its keys
			assertEquals(List.of("get(String) : Object"), labels(new MELAnalyzer(mapping, flow).analyze("output.town = lookup(towns).")));
			stack.undo();
			assertEquals("towns", towns.getName());
			assertEquals("London;UK\nWilmslow;UK\n", towns.getValue());
			stack.execute(new RemoveLookupCommand(flow, flow.getLookupTables().get(0), bus));
			assertTrue(flow.getLookupTables().isEmpty());
			stack.undo();
			assertEquals("towns", flow.getLookupTables().get(0).getName());

			// the script editor's completion on the open mapping (MEL; CTL for CTL scripts): the records' fields
			assertEquals(List.of("name:String", "age:Integer", "city:String"), labels(new MELAnalyzer(mapping, flow).analyze("output.town = input.")));
			assertEquals(List.of("fullName:String", "age:Integer", "town:String", "nick:Integer"), labels(new CTLAnalyzer(mapping, flow).analyze("$out.0.")));

			// rules: added, edited (undo restores it), removed
			IMetadataRule rule = mapping.createRule("adults");
			stack.execute(new AddMetadataRuleCommand(rule, mapping, bus));
			assertTrue(mapping.getRules().contains(rule));
			stack.execute(new EditMetadataRuleCommand(bus, rule, "grown", "/people/age", SimpleMetadataFieldType.Integer));
			assertEquals("grown /people/age " + SimpleMetadataFieldType.Integer, rule.getName() + " " + rule.getXPath() + " " + rule.getType());
			stack.undo();
			assertEquals("adults", rule.getName());
			stack.execute(new RemoveMetadataRuleCommand(rule, mapping, bus));
			assertFalse(mapping.getRules().contains(rule));

			// a collection of records unwrapped into one record, then wrapped again
			new UnWrapIntoCollectionAction(flow.getOutputMetadata(), stack, bus).run();
			assertEquals(DataStructure.OBJECT, TreeMetadataUtils.getDataStructure(output));
			new WrapIntoCollectionAction(flow.getOutputMetadata(), stack, bus).run();
			assertEquals(DataStructure.SINGLE_DIMENSIONAL_COLLECTION, TreeMetadataUtils.getDataStructure(output));

			// an input field renamed in the script: its references follow, a longer name that starts with it stays
			IScriptAnalyzer analyzer = mapping.getScriptAnalyzer();
			analyzer.setScriptCode(mapping.getScript().getCode().replace("input.city;", "input.city + input.cityCode;"));
			analyzer.renameInputField("place", "city");
			assertTrue(mapping.getScript().getCode(), mapping.getScript().getCode().endsWith("output.town = input.place + input.cityCode;"));
		} finally {
			session.close();
		}
	}

	@Test
	public void editorDialogSavedWithOkIsNotCancelled() throws Exception {
		IdeHost.call(getClass().getName(), "okDialog");
	}

	/** OK on an editor dialog whose presenter reports no errors saves it and does not cancel it as it closes. */
	public static void okDialog() {
		List<String> calls = new ArrayList<String>();
		IDialogEditorPresenter<Composite> presenter = new IDialogEditorPresenter<Composite>() {
			public void handle(Composite editor) {
			}

			public List<ErrorMessage> onSave() {
				calls.add("save");
				return Collections.<ErrorMessage> emptyList();
			}

			public boolean onCancel() {
				calls.add("cancel");
				return true;
			}
		};
		Shell shell = new Shell(Display.getDefault());
		try {
			EditorDialogPanel<Composite> dialog = new EditorDialogPanel<Composite>(shell, Composite.class, presenter, "Edit", "Edit it");
			dialog.setBlockOnOpen(false);
			dialog.open();
			dialog.getShell().getDefaultButton().notifyListeners(SWT.Selection, new Event());
			assertEquals(List.of("save"), calls);
		} finally {
			shell.dispose();
		}
	}

	@Test
	public void completionBulkEventsAndCsvLookupEditOnTheOpenMapping() throws Exception {
		IdeHost.call(getClass().getName(), "completeAddAndEditLookup", GRF);
	}

	public static void completeAddAndEditLookup(String grf) throws Exception {
		EditorSession session = EditorSession.open(grf);
		try {
			IDataMapperFlow flow = session.editor().getDataMapperFlow();
			CommandStack stack = session.getPart().getCommandStack();
			EventBus bus = session.bus();
			// CTL completion after a call: lookup returns Object, so its members, not those of the function's definition
			List<String> completions = labels(new CTLAnalyzer(flow.getMappings().get(0), flow).analyze("lookup(\"towns\")."));
			assertTrue(completions.toString(), completions.contains("hashCode() : int"));
			assertFalse(completions.toString(), completions.contains("getFullSignature() : String"));

			// two records added in one step, then the step undone: the bulk add listeners hear the addition
			List<String> heard = new ArrayList<String>();
			bus.registerListener(DataMapperEventTypes.ON_BULK_METADATA_ADDED, (IBulkAddGraphMetadataListener) metadatas -> heard.add("added " + metadatas.size()));
			bus.registerListener(DataMapperEventTypes.ON_BULK_METADATA_REMOVED, (IBulkRemoveGraphMetadataListener) metadatas -> heard.add("removed " + metadatas.size()));
			List<GraphMetadata> added = List.of(new MetadataFactory().createEmptyMetadata(), new MetadataFactory().createEmptyMetadata());
			added.forEach(metadata -> metadata.setName("extra"));
			stack.execute(new BulkAddTreeGraphMetadataCommand(flow.getOutputMetadata(), bus, added));
			stack.undo();
			assertEquals(List.of("added 2", "removed 2"), heard);

			// a CSV lookup on the mapping's sample, keyed by name, renamed in its edit dialog: cancel, and undo of the
			// save, take the name back
			ICSVLookupTable people = flow.getLookupTableFactory().createCSVLookup("people", Collections.<ILookupField> emptyList(),
					new MetadataFactory().createLookupTableMetadata(), "");
			people.setCSVFilePath(new File(grf).getParent() + "/people.csv");
			people.setKeysIds(List.of("name"));
			people.setLineEnding("\\n");
			stack.execute(new AddLookupCommand(flow, people, bus));
			EditCSVLookupPresenter presenter = new EditCSVLookupPresenter(flow, people, stack, bus);
			CSVLookupEditor dialog = new CSVLookupEditor(session.getShell(), SWT.NONE);
			presenter.handle(dialog);
			dialog.getNameField().setText("persons");
			presenter.onCancel();
			dialog.dispose();
			assertEquals("people", people.getName());
			presenter = new EditCSVLookupPresenter(flow, people, stack, bus);
			dialog = new CSVLookupEditor(session.getShell(), SWT.NONE);
			presenter.handle(dialog);
			dialog.getNameField().setText("persons");
			assertEquals(Collections.emptyList(), presenter.onSave());
			dialog.dispose();
			assertEquals("persons", people.getName());
			stack.undo();
			assertEquals("people", people.getName());
			assertEquals(List.of("name"), people.getKeysIds());
			// the lookup's addition undone too, so the editor closes with nothing to save
			stack.undo();
		} finally {
			session.close();
		}
	}

	@Test
	public void changingAListsOrAnElementsTypeRunsItsCommandsOnTheUiThread() throws Exception {
		IdeHost.call(getClass().getName(), "changeType", GRF, false, false);
		IdeHost.call(getClass().getName(), "changeType", GRF, false, true);
	}

	@Test
	public void changingAListsOrAnElementsTypeCancelledKeepsTheDialogOpen() throws Exception {
		IdeHost.call(getClass().getName(), "changeType", GRF, true, false);
		IdeHost.call(getClass().getName(), "changeType", GRF, true, true);
	}

	/**
	 * "Change implementation type" of a repeated XML element, or of a single one, (added to the open mapping's input)
	 * to a subtype: it is replaced and the editor's command stack listeners hear it on the UI thread; cancelled in its
	 * progress dialog, nothing changes and the dialog says so.
	 */
	@SuppressWarnings("unchecked")
	public static void changeType(String grf, boolean cancel, boolean element) throws Exception {
		EditorSession session = EditorSession.open(grf);
		try {
			IDataMapperFlow flow = session.editor().getDataMapperFlow();
			CommandStack stack = session.getPart().getCommandStack();
			IMetadataAccessor<IMappingFormatProperties> input = flow.getInputMetadata();
			String xsd = new File("src/test/resources/metadata-examples/catalog.xsd").getAbsolutePath();
			URL[] schema = { new File(xsd).toURI().toURL() };
			List<GraphMetadata> records = MappingFormat.XML.getFactory().createMetadataGenerator(
					new XmlBasedMetadataDataSourceDefinition(new String[] { xsd }, "catalog"), null, MetadataType.Input).generateMetadata(new NullProgressMonitor());
			stack.execute(new BulkAddTreeGraphMetadataCommand(input, session.bus(), records));
			GraphMetadata entry = records.get(1);
			List<SchemaType> subTypes = TreeModelUtils.getSubTypeOf(schema, TreeMetadataUtils.getSchemaType(entry));
			List<Boolean> onUiThread = new ArrayList<Boolean>();
			stack.addCommandStackListener(event -> onUiThread.add(Display.getCurrent() != null));
			// cancelled: the user presses the progress dialog's Cancel while the operation reads the metadata
			ProgressMonitorDialog[] progress = new ProgressMonitorDialog[1];
			Listener shown = event -> progress[0] = event.widget.getData() instanceof ProgressMonitorDialog ? (ProgressMonitorDialog) event.widget.getData() : progress[0];
			IMetadataAccessor<IMappingFormatProperties> accessor = !cancel ? input : (IMetadataAccessor<IMappingFormatProperties>) Proxy.newProxyInstance(
					IMetadataAccessor.class.getClassLoader(), new Class<?>[] { IMetadataAccessor.class }, (proxy, method, args) -> {
						progress[0].getProgressMonitor().setCanceled(true);
						return method.invoke(input, args);
					});
			SchemaGlobalElement[] globals = SchemaUtils.getGlobalElements(schema, false);
			XPath featured = new XPath(TreeMetadataUtils.getMetadataXPath(records.get(0)), new QName("featured"), "");
			IDialogEditorPresenter<ChangeImplementationTypeMetadataEditor> presenter = element
					? new ChangeImplementationTypeForXmlElementPresenter(stack, session.bus(), flow, MetadataType.Input, accessor, subTypes, globals,
							records.get(0), new MetadataXPathElement(featured, "featured", records.get(0), TreeMetadataUtils.getSchemaType(entry)))
					: new ChangeImplementationTypeForListOfXmlPresenter(stack, session.bus(), flow, MetadataType.Input, accessor, subTypes, globals, entry);
			ChangeImplementationTypeMetadataEditor dialog = new ChangeImplementationTypeMetadataEditor(session.getShell(), SWT.NONE);
			presenter.handle(dialog);
			dialog.getSubTypes().setSelection(new StructuredSelection(subTypes.get(0)));
			Display.getCurrent().addFilter(SWT.Show, shown);
			List<ErrorMessage> errors = presenter.onSave();
			Display.getCurrent().removeFilter(SWT.Show, shown);
			dialog.dispose();
			assertEquals(cancel, !errors.isEmpty());
			assertEquals(cancel ? List.of() : List.of(true), onUiThread);
			assertEquals(cancel || element, input.getGraphMetadata().contains(entry));
			if (!cancel) {
				stack.undo();
			}
			stack.undo();
		} finally {
			session.close();
		}
	}

	private static List<String> labels(List<ScriptCompletion> completions) {
		List<String> labels = new ArrayList<String>();
		for (ScriptCompletion completion : completions) {
			labels.add(completion.getLabel());
		}
		return labels;
	}
}

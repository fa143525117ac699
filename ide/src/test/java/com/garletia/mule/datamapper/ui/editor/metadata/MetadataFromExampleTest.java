package com.garletia.mule.datamapper.ui.editor.metadata;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.BeforeClass;
import org.junit.Test;

import com.garletia.mule.datamapper.ui.example.EditorSession;
import com.garletia.mule.datamapper.ui.example.IdeHost;
import com.garletia.mule.datamapper.ui.graph.BeanSchemaBasedMetadataDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.FileBasedMetadataDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.FileBasedMetadataDataSourceDefinition.FileType;
import com.garletia.mule.datamapper.ui.graph.IMetadataDataSourceDefinition;
import com.garletia.mule.datamapper.ui.graph.MappingFormat;
import com.garletia.mule.datamapper.ui.graph.MetadataType;
import com.garletia.mule.datamapper.ui.graph.XmlBasedMetadataDataSourceDefinition;
import com.garletia.mule.datamapper.ui.utils.TreeMetadataUtils;
import com.tordarel.gui.model.FieldMetadata;
import com.tordarel.gui.model.GraphMetadata;

/**
 * Metadata from examples as the wizards make it: each format's factory gives the generator
 * (createMetadataGenerator, as "Re-Create Metadata" and the wizard pages call it) and the generator reads the
 * example file. Runs in the plug-in's framework (IdeHost), whose preferences bound the recursion.
 */
public class MetadataFromExampleTest {

	/**
	 * Absolute because it is passed to the framework as a string.
	 */
	private static final String EXAMPLES = new File("src/test/resources/metadata-examples").getAbsolutePath();

	@BeforeClass
	public static void startIde() throws Exception {
		IdeHost.start(new File("target/editor-test"));
	}

	@Test
	public void generatorsOfTheFormatsReadTheirExamples() throws Exception {
		IdeHost.call(getClass().getName(), "generate", EXAMPLES);
	}

	public static void generate(String dir) throws Exception {
		// the workspace project "example" as the IDE's design context
		org.eclipse.core.resources.IProject project = EditorSession.prepareProject(new File("src/test/resources/example/people.grf").getAbsolutePath()).getProject();

		// CSV: the header names the fields (typed String), then the row number field
		assertEquals(List.of("orders [id:string, name:string, price:string, __id:long]"),
				describe(generate(MappingFormat.CSV, sample(dir + "/orders.csv", project))));
		// fixed width: the columns are found from where runs of spaces end, the header names them
		assertEquals(List.of("orders [__id:long, id:string, name:string, qty:string]"),
				describe(generate(MappingFormat.FIXED_WIDTH, sample(dir + "/orders.txt", project))));
		// JSON schema: the object's properties, an array of objects as a record of its own
		assertEquals(List.of("object [__id:string, id:integer, customer:string]", "lines [__parent_id:string, __id:string, sku:string, qty:number]"),
				describe(generate(MappingFormat.JSON,
						new FileBasedMetadataDataSourceDefinition(dir + "/order-schema.json", FileType.SCHEMA, project))));
		// XML schema: the global element and each repeated element become records, linked by their ids
		assertEquals(List.of("order [__id:string, customer:string, id:long]", "line [__parent_id:string, __id:string, sku:string, qty:integer]"),
				describe(generate(MappingFormat.XML,
						new XmlBasedMetadataDataSourceDefinition(new String[] { dir + "/order.xsd" }, "order"))));
		// Java bean: the properties its getters give (an input), a nested bean's flattened into its record, a list of
		// beans a record of its own
		com.welvatec.tordarel.component.tree.bean.schema.model.TypedObjectRef order = new com.welvatec.tordarel.component.tree.bean.schema.model.TypedObjectRef(
				null, new com.welvatec.tordarel.component.tree.bean.schema.model.TypedObject(Order.class.getName()));
		// Unlike generate(), this passes the design context's project; Customer's "name" is
		// flattened into Order's record, and here "__id" comes before "__parent_id".
		assertEquals(List.of("Order [__id:string, name:string, id:long, paid:boolean]", "lines [__id:string, __parent_id:string, qty:integer, sku:string]"),
				describe(MappingFormat.JAVA.getFactory().createMetadataGenerator(new BeanSchemaBasedMetadataDataSourceDefinition(order),
				org.mule.tooling.core.MuleCorePlugin.getDesignContext().getMuleProject(), MetadataType.Input).generateMetadata(new NullProgressMonitor())));
		// map: the Groovy example's value, its lists of maps as records of their own, fields sorted
		assertEquals(List.of("mapMetadata [__id:string, customer:string, id:integer]", "lines [__id:string, __parent_id:string, qty:integer, sku:string]"),
				describe(generate(MappingFormat.MAP, sample(dir + "/order.groovy", project))));
	}

	private static FileBasedMetadataDataSourceDefinition sample(String path, org.eclipse.core.resources.IProject project) {
		return new FileBasedMetadataDataSourceDefinition(path, FileType.SAMPLE, project);
	}

	private static List<GraphMetadata> generate(MappingFormat format, IMetadataDataSourceDefinition definition) {
		// No project, and always as input metadata.
		return format.getFactory().createMetadataGenerator(definition, null, MetadataType.Input)
				.generateMetadata(new NullProgressMonitor());
	}

	/** Each record as "name [field:type, ...]". */
	private static List<String> describe(List<GraphMetadata> records) {
		List<String> result = new ArrayList<String>();
		for (GraphMetadata record : records) {
			List<String> fields = new ArrayList<String>();
			for (FieldMetadata field : TreeMetadataUtils.getRootField(record).getChildFields()) {
				fields.add(field.getName().getValue() + ":" + field.getType().getValue());
			}
			result.add(record.getName() + " " + fields);
		}
		return result;
	}

	/** The Java bean example: an order of a customer, with lines. */
	public static class Order {
		public long getId() { return 0; }
		public Customer getCustomer() { return null; }
		public List<Line> getLines() { return null; }
		public boolean isPaid() { return false; }
	}

	public static class Customer {
		public String getName() { return null; }
	}

	public static class Line {
		public String getSku() { return null; }
		public int getQty() { return 0; }
	}
}

package com.garletia.mule.datamapper.ui.wizard;

import java.io.File;
import java.io.IOException;

import javax.xml.namespace.QName;

import org.apache.xmlbeans.XmlException;
import org.apache.xmlbeans.XmlObject;
import org.apache.xmlbeans.impl.inst2xsd.Inst2Xsd;
import org.apache.xmlbeans.impl.inst2xsd.Inst2XsdOptions;
import org.apache.xmlbeans.impl.xb.xsdschema.SchemaDocument;
import org.eclipse.jface.dialogs.TitleAreaDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Generates an XML schema from an example XML file: the user names the example and the folder
 * the schema is written to (the project folder by default); the root element of the example is
 * the schema's root.
 */
public class XMLSchemaGeneratorDialog extends TitleAreaDialog {

	/**
	 * May be null, in which case the folder field starts empty.
	 */
	private final String projectLocation;
	private Text xmlFile;
	private Text schemaDirectory;
	private String xmlFilePath;
	private String selectedSchemaDirectory;
	private String schemaFilePath;
	private QName rootElement;

	public XMLSchemaGeneratorDialog(Shell parentShell, String projectLocation) {
		super(parentShell);
		this.projectLocation = projectLocation;
	}

	@Override
	protected Control createDialogArea(Composite parent) {
		Composite area = (Composite) super.createDialogArea(parent);
		setTitle("Generate schema from XML");
		setMessage("Choose the example XML file and the folder for the generated schema");
		Composite container = new Composite(area, SWT.NONE);
		container.setLayoutData(new GridData(GridData.FILL_BOTH));
		container.setLayout(new GridLayout(2, false));
		new Label(container, SWT.NONE).setText("XML file");
		xmlFile = new Text(container, SWT.BORDER);
		xmlFile.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		new Label(container, SWT.NONE).setText("Schema folder");
		schemaDirectory = new Text(container, SWT.BORDER);
		schemaDirectory.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		schemaDirectory.setText(projectLocation == null ? "" : projectLocation);
		return area;
	}

	@Override
	protected void okPressed() {
		try {
			generate(xmlFile.getText().trim(), schemaDirectory.getText().trim());
			super.okPressed();
		} catch (IOException | XmlException e) {
			setErrorMessage("Could not generate the schema: " + e.getMessage());
		}
	}

	/**
	 * Writes the schema inferred from the example next to it, named after it, in the folder.
	 */
	protected void generate(String xmlPath, String directory) throws IOException, XmlException {
		File example = new File(xmlPath);
		XmlObject instance = XmlObject.Factory.parse(example);
		Inst2XsdOptions options = new Inst2XsdOptions();
		// Venetian-blind design declares complex types globally and elements locally.
		options.setDesign(Inst2XsdOptions.DESIGN_VENETIAN_BLIND);
		SchemaDocument[] schemas = Inst2Xsd.inst2xsd(new XmlObject[] { instance }, options);
		// Strips only the last extension: "orders.sample.xml" gives "orders.sample"; a name
		// without a dot is kept whole.
		String baseName = example.getName().replaceFirst("\\.[^.]*$", "");
		File schemaFile = new File(directory, baseName + ".xsd");
		// Only the first generated schema document is written; an existing file of that name is
		// overwritten.
		schemas[0].save(schemaFile);
		// Skips comments and processing instructions ahead of the document element.
		org.w3c.dom.Node root = instance.getDomNode().getFirstChild();
		while (root != null && root.getNodeType() != org.w3c.dom.Node.ELEMENT_NODE) {
			root = root.getNextSibling();
		}
		// A missing namespace becomes "" so the QName equals the schema's name for elements
		// without a namespace.
		this.rootElement = root == null ? null : new QName(root.getNamespaceURI() == null ? "" : root.getNamespaceURI(), root.getLocalName());
		// Set only after the schema is saved, so after a failure the getters still return null.
		this.xmlFilePath = xmlPath;
		this.selectedSchemaDirectory = directory;
		this.schemaFilePath = schemaFile.getAbsolutePath();
	}

	public String getXmlFilePath() {
		return xmlFilePath;
	}

	public String getSelectedSchemaDirectory() {
		return selectedSchemaDirectory;
	}

	public String getSchemaFilePath() {
		return schemaFilePath;
	}

	public QName getRootElement() {
		return rootElement;
	}
}

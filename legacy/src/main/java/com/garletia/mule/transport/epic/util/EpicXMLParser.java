package com.garletia.mule.transport.epic.util;

import ca.uhn.hl7v2.HL7Exception;
import ca.uhn.hl7v2.HapiContext;
import ca.uhn.hl7v2.model.Message;
import ca.uhn.hl7v2.parser.DefaultXMLParser;
import ca.uhn.hl7v2.parser.ModelClassFactory;

import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerConfigurationException;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMResult;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamSource;

import org.w3c.dom.Document;

/**
 * XML parser that adds the missing namespace to XML messages whose root
 * element has none, before handing them to DefaultXMLParser.
 */
public class EpicXMLParser extends DefaultXMLParser {

	/**
	 * Loaded from the classpath root; if it is absent, the transformer cannot be built and an
	 * HL7Exception is thrown.
	 */
	private static final String NAMESPACE_XSL_FILE_NAME = "AddXMLNamespace.xsl";

	/**
	 * Without a context the parser uses the library defaults, not the Epic context's factory.
	 */
	public EpicXMLParser() {}

	public EpicXMLParser(HapiContext context) {
		super(context);
	}

	public EpicXMLParser(ModelClassFactory factory) {
		super(factory);
	}

	@Override
	public Message parseDocument(Document xmlMessage, String version) throws HL7Exception {
		// Only root elements with no namespace are rewritten; namespaced documents go straight to
		// the parent parser.
		if (xmlMessage.getDocumentElement().getNamespaceURI() == null) {
			// We get the XSL document that contains the code needed to fix
			// the missing namespace

			StreamSource xslSource = new StreamSource(this.getClass().getClassLoader()
					.getResourceAsStream(NAMESPACE_XSL_FILE_NAME));

			DOMSource docSource = new DOMSource(xmlMessage);
			// run the transformation through the loaded XSL code
			TransformerFactory factory = TransformerFactory.newInstance();
			Transformer transformer = null;
			try {
				// A new transformer is compiled from the XSL on every call that needs rewriting.
				transformer = factory.newTransformer(xslSource);
			}
			catch (TransformerConfigurationException e) {
				throw new HL7Exception("Failed loading XSL file: " + NAMESPACE_XSL_FILE_NAME + ". " + e.getMessage(), e);
			}

			// receive the resulting the transformation as a DOM tree
			DOMResult docResult = new DOMResult();
			try {
				transformer.transform(docSource, docResult);
			}
			catch (TransformerException e) {
				throw new HL7Exception("Failed transforming XML message.", e);
			}

			// The transformed tree replaces the input, so the parent parser sees the namespaced
			// version.
			xmlMessage = (Document) docResult.getNode();
		}

		return super.parseDocument(xmlMessage, version);
	}

}
